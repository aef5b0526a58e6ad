/*
 * HTTP client facade built on okhttp3 types. GET and POST each come in overload ladders that add
 * query params and then headers. Every rung exists twice, once returning the raw Response and once
 * returning a String. Downloads report progress through a ProgressMonitor and come in three
 * shapes: a File picked by the service, a write into a given destFile reporting a boolean, or a
 * DBCache for an etag-aware fetch.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.data.DBCache;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.view.ProgressMonitor;

import java.io.File;
import java.util.HashMap;

import okhttp3.Response;

/**
 * HTTP requests and downloads.
 */
public interface HttpService {
    boolean isConnected();

    boolean isWifi();

    boolean isMobile();

    /**
     * A returned okhttp3 Response holds its body open until the caller closes it.
     */
    Response get(String url);

    String getAsString(String url);

    Response get(String url, HashMap<String, Object> queryParams);

    String getAsString(String url, HashMap<String, Object> queryParams);

    Response get(String url, HashMap<String, Object> queryParams, HashMap<String, String> headers);

    String getAsString(String url, HashMap<String, Object> queryParams, HashMap<String, String> headers);

    /**
     * POST takes body params first, then optional query params and headers, mirroring GET's
     * overloads.
     */
    Response post(String url, HashMap<String, Object> params);

    String postAsString(String url, HashMap<String, Object> params);

    Response post(String url, HashMap<String, Object> params, HashMap<String, Object> queryParams);

    String postAsString(String url, HashMap<String, Object> params, HashMap<String, Object> queryParams);

    Response post(String url, HashMap<String, Object> params, HashMap<String, Object> queryParams,
            HashMap<String, String> headers);

    String postAsString(String url, HashMap<String, Object> params, HashMap<String, Object> queryParams,
            HashMap<String, String> headers);

    /**
     * These forms return the File the download landed in; retryCount and hashWithQuery are extra
     * knobs on the same call.
     */
    File download(String url, ProgressMonitor monitor);

    File download(String url, boolean hashWithQuery, ProgressMonitor monitor);

    File download(String url, int retryCount, ProgressMonitor monitor);

    File download(String url, int retryCount, boolean hashWithQuery, ProgressMonitor monitor);

    /**
     * The destFile forms write into a file the caller chose and return a boolean instead of a
     * File.
     */
    boolean download(String url, File destFile, ProgressMonitor monitor);

    boolean download(String url, File destFile, int retryCount, ProgressMonitor monitor);

    /**
     * This form also takes an etag and the global sandbox and returns a DBCache rather than a
     * file.
     */
    DBCache download(String url, int retryCount, String etag, ProgressMonitor monitor, GlobalSandbox sandbox);
}
