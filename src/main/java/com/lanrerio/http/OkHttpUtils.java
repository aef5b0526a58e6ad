/*
 * Wraps one OkHttpClient for blocking GET and POST requests, resumable file downloads, in-memory
 * image downloads with cache metadata, and an asynchronous JSON POST whose reply Gson parses.
 * Query strings are built by buildUrl and POST bodies by buildPostRequest, and the *AsString
 * variants hand the Response to getResponseBodyAsString. A file download goes to a temp name
 * hashed from the URL. doDownload fills a ".part" file that later Range requests can resume, and
 * on success the part file is moved into place. doDownloadImage uses the same range loop but
 * gathers bytes and headers into a DBCache, or reuses the sandbox's cached entry when the ETag
 * matches.
 */
package com.lanrerio.http;

import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.ConfigurationException;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.data.DBCache;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.HttpServiceImpl;
import com.hp.eos.android.utils.CLog;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.ProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NullArgumentException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OkHttpClient 封装类
 *
 */
public class OkHttpUtils {

    /**
     * The client shared by every request method here; it is package-visible and replaced whenever
     * initOkhttp runs again.
     */
    OkHttpClient mOkHttpClient;

    private static final String COOKIE_SPLIT = "|";

    /**
     * Log lines carry HttpServiceImpl's simple name rather than this class's name.
     */
    private static final String TAG = HttpServiceImpl.class.getSimpleName();

    /**
     * Parses a Content-Range value such as "bytes 100-199/500" into start 100, end 199 and total
     * 500; a "*" total or any extra text makes matches() fail.
     */
    private static final Pattern PATTERN_RANGE = Pattern.compile("bytes\\s(\\d+)\\-(\\d+)/(\\d+)");
    /**
     * Read buffer for both download loops, 8192 bytes.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;

    /**
     * Content type for the JSON bodies that buildPostRequest makes when its json flag is true.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public OkHttpUtils() {
        initOkhttp();
    }

    /**
     * Connect, write and read timeouts are each 60 seconds, and both plain and HTTP-to-HTTPS
     * redirects are followed.
     */
    public void initOkhttp() {
        mOkHttpClient = new OkHttpClient
                .Builder()
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .sslSocketFactory(createSSLSocketFactory())
                .writeTimeout(60, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }


    /**
     * Builds a TLS socket factory using the platform's default key and trust managers. If the
     * context can't be created, the stack trace is printed and null is returned.
     */
    private static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ssfFactory;
    }

    public Response get(String url) {
        return get(url, null, null);
    }

    public String getAsString(String url) {
        return getAsString(url, null, null);
    }

    public Response get(String url, HashMap<String, Object> params) {
        return get(url, params, null);
    }

    public String getAsString(String url, HashMap<String, Object> params) {
        return getAsString(url, params, null);
    }

    /**
     * Any headers passed replace the builder's headers as a whole. The returned Response,
     * including its open body, belongs to the caller, and null means the call threw an
     * IOException.
     */
    public Response get(String url, HashMap<String, Object> params, HashMap<String, String> headers) {
        if (url == null) {
            throw new NullArgumentException("url");
        }
        url = buildUrl(url, params);
        Request.Builder requestBuilder = new Request.Builder().url(url);
        if (headers != null && headers.size() > 0) {
            requestBuilder.headers(Headers.of(headers));
        }

        try {
            // When a system config is available, its User-Agent with " (okhttp)" appended replaces
            // any User-Agent from the headers map. If reading the config fails, the request still
            // goes out without that header.
            SystemConfig systemConfig = CAPManager.getDefaultConfig();
            if (systemConfig != null) {
                requestBuilder.removeHeader("User-Agent").addHeader("User-Agent", systemConfig.getHttpUserAgent()+" (okhttp)");
            }
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }

        Request request = requestBuilder.build();
        Response response = null;
        try {
            response = mOkHttpClient.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * Returns the body text only for status 200. A failed call or any other status gives null.
     */
    public String getAsString(String url, HashMap<String, Object> params, HashMap<String, String> headers) {
        Response response = get(url, params, headers);
        if (response == null) {
            return null;
        }
        return getResponseBodyAsString(response);
    }

    public Response post(String url, HashMap<String, Object> params) {
        return post(url, params, null, null);
    }

    public String postAsString(String url, HashMap<String, Object> params) {
        return postAsString(url, params, null, null);
    }

    public Response post(String url, HashMap<String, Object> params, HashMap<String, Object> extraParams) {
        return post(url, params, extraParams, null);
    }

    public String postAsString(String url, HashMap<String, Object> params, HashMap<String, Object> extraParams) {
        return postAsString(url, params, extraParams, null);
    }

    /**
     * extraParams go into the query string and params into a form-encoded body. Any exception,
     * including one from a null params map while the form is built, is printed and turned into a
     * null result.
     */
    public Response post(String url, HashMap<String, Object> params, HashMap<String, Object> extraParams,
                         HashMap<String, String> headers) {
        if (url == null) {
            throw new NullArgumentException("url");
        }
        Response response = null;
        try {
            url = buildUrl(url, extraParams);
            Request request = buildPostRequest(url, params, headers != null ? Headers.of(headers) : null, false);
            response = mOkHttpClient.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    public String postAsString(String url, HashMap<String, Object> params, HashMap<String, Object> extraParams,
                               HashMap<String, String> headers) {
        Response response = post(url, params, extraParams, headers);
        if (response == null) {
            return null;
        }
        return getResponseBodyAsString(response);
    }

    /**
     * With json set, params become one JSON object through JSONUtil. Otherwise each entry becomes
     * a form field whose value is its string form, so a null value is sent as the text "null".
     * params must not be null in the form path.
     */
    private Request buildPostRequest(String url, HashMap<String, Object> params, Headers headers, boolean json)
            throws JSONException {
        RequestBody body = null;
        if (json) {
            JSONObject jsonData = JSONUtil.fromJavaMap(params);
            body = RequestBody.create(JSON, jsonData.toString());
        } else {
            FormBody.Builder build = new FormBody.Builder();
            Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                build.add(entry.getKey(), entry.getValue() + "");
            }
            body = build.build();
        }

        Request.Builder requestBuilder = new Request.Builder().url(url);

        if (headers != null) {
            requestBuilder.headers(headers);
        }
        return requestBuilder.post(body).build();

    }

    /**
     * Only status 200 is read; even 201 or 204 return null. The body is closed after a successful
     * or failed read, and a body that can't be read as text gives null.
     */
    private String getResponseBodyAsString(Response response) {
        String result = null;

        int status_code = response.code();
        if (status_code != 200) {
            Log.d(TAG, "Get invalid status code " + status_code + " " + response.message());
            result = null;
        } else {
            ResponseBody entity = response.body();
            if (entity != null) {
                try {
                    result = entity.string();
                } catch (Exception e) {
                    Log.w(TAG, "Unable to get the response body as text.", e);
                    result = null;
                } finally {
                    entity.close();
                }
            } else {
                Log.d(TAG, "Unable to get the response entry.");
            }
        }

        return result;
    }

    private String buildUrl(String url, HashMap<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }

        StringBuilder builder = new StringBuilder(url);
        if (!url.contains("?")) {
            builder.append('?');
        } else {
            builder.append('&');
        }

        Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            builder.append(URLEncoder.encode(entry.getKey()));
            builder.append('=');
            if (entry.getValue() != null) {
                builder.append(URLEncoder.encode(entry.getValue() + ""));
            }
            builder.append('&');
        }

        // Drops the trailing '&' added after the last pair. This is safe because an empty map has
        // already returned above.
        builder.setLength(builder.length() - 1);
        return builder.toString();
    }

    public File download(String url, ProgressMonitor monitor) {
        return download(url, 1, true, monitor);
    }

    public File download(String url, boolean usePath, ProgressMonitor monitor) {
        return download(url, 1, usePath, monitor);
    }

    public File download(String url, int retry, ProgressMonitor monitor) {
        return download(url, retry, true, monitor);
    }

    /**
     * Downloads to a temp file named from the URL hash. Each of the retry rounds calls the file
     * variant with one attempt, so a part file left by a failed round is resumed by the next. On
     * final failure the target is deleted and null is returned.
     */
    public File download(String url, int retry, boolean usePath, ProgressMonitor monitor) {
        if (url == null) {
            throw new NullArgumentException("url");
        }
        if (retry <= 0) {
            // A retry count of zero or less is rejected before any request, using a localized
            // message.
            throw new IllegalArgumentException(CAPManager.getString("hsi_error_retrycount"));
        }
        File file = getTempFile(url, usePath);
        boolean success = false;

        for (int i = 0; i < retry; i++) {
            success = download(url, file, 1, monitor);
            if (success) {
                break;
            }
        }

        if (!success) {
            file.delete();
            file = null;
        }

        return file;
    }

    public boolean download(String url, File file, ProgressMonitor monitor) {
        return download(url, file, 1, monitor);
    }

    /**
     * Bytes always land first in the target path plus ".part". That file keeps its length between
     * attempts, so doDownload can resume it with a Range request; the target is only touched after
     * a complete download.
     */
    public boolean download(String url, File file, int retry, ProgressMonitor monitor) {
        if (url == null) {
            throw new NullArgumentException("url");
        }
        if (file == null) {
            throw new NullArgumentException("destFile");
        }
        if (retry <= 0) {
            throw new IllegalArgumentException(CAPManager.getString("hsi_error_retrycount"));
        }

        File tempFile = new File(file.getAbsolutePath() + ".part");
        boolean success = false;
        for (int i = 0; i < retry; i++) {
            success = doDownload(url, tempFile, monitor);
            if (success) {
                break;
            }
        }

        if (success) {
            // An existing target is overwritten by copying, and the part file is deleted after it.
            if (file.exists()) {
                try {
                    // If the copy fails, false is returned and the part file stays for a later
                    // resume.
                    FileUtils.copyFile(tempFile, file);
                    tempFile.delete();
                } catch (IOException e) {
                    return false;
                }
            } else {
                // When there is no existing target, the part file is renamed into place; the
                // result of renameTo is not checked.
                tempFile.renameTo(file);
            }
        }

        return success;
    }

    /**
     * Tries up to retry times. A null result or one with zero data bytes counts as a failed try,
     * so an ETag-matched cache entry with empty data is also retried.
     */
    public DBCache download(String url, int retry, String etag, ProgressMonitor monitor, GlobalSandbox sandbox) {
        if (url == null) {
            throw new NullArgumentException("url");
        }
        if (retry <= 0) {
            throw new IllegalArgumentException(CAPManager.getString("hsi_error_retrycount"));
        }

        for (int i = 0; i < retry; i++) {
            DBCache response = doDownloadImage(url, etag, monitor, sandbox);
            if (response != null && response.data.length > 0) {
                return response;
            }
        }
        return null;
    }

    /**
     * start counts bytes buffered so far and drives the Range header on later rounds. hash is the
     * cache key passed to the sandbox's image cache.
     */
    private DBCache doDownloadImage(String url, String etag, ProgressMonitor monitor, GlobalSandbox sandbox) {
        long start = 0;
        String cur_etag = etag;
        String hash = OSUtils.getHash(url, sandbox);
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        while (true) {
            try {
                // Prepare the request and execute it.
                Request.Builder requestBuilder = new Request.Builder().url(url);
                if (start != 0) {
                    requestBuilder.addHeader("Range", "bytes=" + start + "-");
                }
                // The User-Agent is "ua:" plus the JVM's http.agent property, not the configured
                // one used by get.
                requestBuilder.addHeader("User-Agent", "ua:" + System.getProperty("http.agent"));

                Request request = requestBuilder.build();
                Call call = mOkHttpClient.newCall(request);
                Response res = null;
                try {
                    res = call.execute();
                } catch (IOException e) {
                    Log.d(TAG, "Unable to execute the HTTP request to access: " + url, e);
                    if (monitor != null) {
                        monitor.cancel();
                    }
                    return null;
                }
                Headers headers = res.headers();

                // Metadata defaults: cacheable, type "image", and expiry 30 days ahead, which is
                // now in seconds plus 2,592,000.
                boolean cacheable = true;
                String type = "image";
                Set<String> key = headers.names();
                JSONObject obj = new JSONObject();
                long now = System.currentTimeMillis();
                long expired = (now / 1000L) + (60 * 60 * 24 * 30);
                for (Iterator<String> i = key.iterator(); i.hasNext();) {
                    String k = i.next();
                    String v = headers.get(k);
                    // Every header is copied into obj, which is stored as the DBCache header text.
                    // Headers.get gives the last value for a repeated name.
                    obj.put(k, v);
                    if ("cache-control".equals(k.toLowerCase())) {
                        // Only a value equal to "no-cache" after lowercasing turns caching off;
                        // "no-cache, max-age=0" leaves it on.
                        if (v != null && "no-cache".equals(v.toLowerCase())) {
                            cacheable = false;
                        }
                    } else if ("etag".equals(k.toLowerCase())) {
                        cur_etag = v;
                    } else if ("content-type".equals(k.toLowerCase())) {
                        type = v;
                    } else if ("last-modified".equals(k.toLowerCase())) {
                        SimpleDateFormat rfc1123Date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                        Date lastModified = rfc1123Date.parse(v);
                        // Expiry becomes now plus half the resource's age, in seconds. Something
                        // last modified 10 days ago gives 864,000,000 ms / 2000 = 432,000 s, so 5
                        // days ahead. A date that won't parse throws, and the outer catch returns
                        // null.
                        expired = (System.currentTimeMillis() / 1000L) + Math.abs(((now - lastModified.getTime()) / 2000L));
                    }
                }
                // Checked before the status code. When the server's ETag equals the one passed in,
                // the stored cache entry is loaded and only its metadata is refreshed. A reply
                // with no ETag header takes this path too whenever etag is non-null, because
                // cur_etag keeps the passed value.
                if (etag != null && etag.equals(cur_etag)) {
                    DBCache response = sandbox.cacheImageDBService.load(hash);
                    response.cacheable = (short) (cacheable ? 1 : 0);
                    response.header = obj.toString();
                    response.etag = cur_etag;
                    response.expired = expired;
                    response.type = type;
                    return response;
                }

                // Retrieve the response entry.
                ResponseBody entity = res.body();
                if (entity == null) {
                    Log.d(TAG, "Unable to get the response entry from: " + url);
                    if (monitor != null) {
                        monitor.cancel();
                    }
                    return null;
                }

                long total = 0;
                long offset = 0;
                int status_code = res.code();
                // A full 200 reply restarts the buffer from zero. contentLength may be -1 when
                // unknown, which makes start >= total true after the first read loop.
                if (status_code == 200) {
                    offset = 0;
                    total = entity.contentLength();
                    os.reset();
                    start = 0;
                } else if (status_code == 206) {
                    String range = res.header("Content-Range");
                    if (range == null) {
                        Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: " + url);
                        if (monitor != null) {
                            monitor.cancel();
                        }
                        return null;
                    }

                    Matcher matcher = PATTERN_RANGE.matcher(range);
                    if (!matcher.matches()) {
                        Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
                        if (monitor != null) {
                            monitor.cancel();
                        }
                        return null;
                    }

                    // offset feeds only the monitor here. Unlike doDownload, start is not moved to
                    // offset, and the bytes already in os are kept.
                    offset = Long.parseLong(matcher.group(1));
                    @SuppressWarnings("unused")
                    long end = Long.parseLong(matcher.group(2));
                    total = Long.parseLong(matcher.group(3));
                    // A range that starts past what has been buffered would leave a gap, so the
                    // download is abandoned.
                    if (offset > start) {
                        Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
                        if (monitor != null) {
                            monitor.cancel();
                        }
                        return null;
                    }
                } else {
                    Log.d(TAG, "Get invalid status code " + status_code + " from: " + url);
                    if (monitor != null) {
                        monitor.cancel();
                    }
                    return null;
                }

                if (monitor != null) {
                    // Tells the monitor the full size and how much was already present before this
                    // round.
                    monitor.init(total, offset);
                }

                InputStream is = null;
                DBCache response;

                try {
                    is = entity.byteStream();
                    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                    int size = 0;

                    while (true) {
                        size = is.read(buffer);
                        if (size == -1) {
                            break;
                        }
                        os.write(buffer, 0, size);
                        start += size;
                        // Update the monitor for progress.
                        if (monitor != null) {
                            monitor.perform(size);
                        }
                    }

                    // The DBCache is built after every round from the whole buffer so far. It is
                    // only returned once start has reached total.
                    response = new DBCache();
                    response.cacheable = (short) (cacheable ? 1 : 0);
                    response.header = obj.toString();
                    response.etag = cur_etag;
                    response.url_key = hash;
                    response.expired = expired;
                    response.type = type;
                    response.data = os.toByteArray();
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (monitor != null) {
                        monitor.cancel();
                    }
                    return null;
                } finally {
                    IOUtils.closeQuietly(is);
                    try {
                        entity.close();
                    } catch (Exception e) {
                    }
                }

                // When the server sent fewer bytes than the total, the loop goes round again with
                // a Range header asking for the rest.
                if (start >= total) {
                    if (monitor != null) {
                        monitor.done();
                    }
                    return response;
                }

                // Not complete yet, request the remaining data.
                cur_etag = etag;
            } catch (Exception e) {
                e.printStackTrace();
                if (monitor != null) {
                    monitor.cancel();
                }
                return null;
            }
        }
    }

    /**
     * destFile is the part file. Its current length is the resume point, so a part file of 4096
     * bytes sends "Range: bytes=4096-". current holds the expected full size.
     */
    private boolean doDownload(String url, File destFile, ProgressMonitor monitor) {
        long start = 0;
        long current = 0;

        if (destFile.exists()) {
            start = destFile.length();
        } else {
            File dir = destFile.getParentFile();
            if (!dir.exists() || !dir.isDirectory()) {
                // Missing parent folders are created so the RandomAccessFile below can create the
                // file.
                dir.mkdirs();
            }
        }

        while (true) {
            try {
                // Prepare the request and execute it.
                Request.Builder requestBuilder = new Request.Builder().url(url);
                if (start != 0) {
                    requestBuilder.addHeader("Range", "bytes=" + start + "-");
                }
                requestBuilder.addHeader("User-Agent", "ua:" + System.getProperty("http.agent"));

                Request request = requestBuilder.build();
                Call call = mOkHttpClient.newCall(request);
                Response res = null;
                try {
                    res = call.execute();
                } catch (IOException e) {
                    Log.d(TAG, "Unable to execute the HTTP request to access: " + url, e);
                    if (monitor != null) {
                        monitor.cancel();
                    }
                    return false;
                }

                // Retrieve the response entry.
                ResponseBody entity = res.body();
                if (entity == null) {
                    Log.d(TAG, "Unable to get the response entry from: " + url);
                    if (monitor != null) {
                        monitor.cancel();
                    }
                    return false;
                }

                int status_code = res.code();
                if (status_code == 200) {
                    // A 200 means the server ignored or did not get the range, so writing restarts
                    // at byte zero of the part file.
                    start = 0;
                    current = entity.contentLength();
                    current = entity.contentLength();
                } else if (status_code == 206) {
                    String range = res.header("Content-Range");
                    if (range == null) {
                        Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: " + url);
                        if (monitor != null) {
                            monitor.cancel();
                        }
                        return false;
                    }

                    Matcher matcher = PATTERN_RANGE.matcher(range);
                    if (!matcher.matches()) {
                        Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
                        if (monitor != null) {
                            monitor.cancel();
                        }
                        return false;
                    }

                    long offset = Long.parseLong(matcher.group(1));
                    @SuppressWarnings("unused")
                    long end = Long.parseLong(matcher.group(2));
                    current = Long.parseLong(matcher.group(3));
                    if (offset > start) {
                        Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
                        if (monitor != null) {
                            monitor.cancel();
                        }
                        return false;
                    }
                    // Writing resumes at the offset the server actually sent, which may be earlier
                    // than the local length.
                    start = offset;
                } else {
                    Log.d(TAG, "Get invalid status code " + status_code + " from: " + url);
                    // For any other status the partial file is deleted, so the next attempt asks
                    // for the whole file.
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                    if (monitor != null) {
                        monitor.cancel();
                    }
                    return false;
                }

                RandomAccessFile file = null;
                try {
                    // Mode "rw" creates the file if it is absent, and the seek places the next
                    // write at start, overwriting anything after it.
                    file = new RandomAccessFile(destFile, "rw");
                    file.seek(start);

                    if (monitor != null) {
                        monitor.init(current, start);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (monitor != null) {
                        monitor.cancel();
                    }
                    if (file != null) {
                        try {
                            file.close();
                        } catch (IOException e1) {
                        }
                    }
                    return false;
                }

                InputStream is = null;

                try {
                    is = entity.byteStream();
                    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                    int size = 0;

                    while (true) {
                        size = is.read(buffer);
                        if (size == -1) {
                            break;
                        }

                        file.write(buffer, 0, size);
                        start += size;
                        // Update the monitor for progress.
                        if (monitor != null) {
                            monitor.perform(size);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (monitor != null) {
                        monitor.cancel();
                    }
                    return false;
                } finally {
                    IOUtils.closeQuietly(is);
                    try {
                        entity.close();
                    } catch (Exception e) {
                    }
                    try {
                        // The file is closed on both success and failure. After a failed read, the
                        // bytes written so far stay for a later resume.
                        file.close();
                    } catch (IOException e) {
                    }
                }

                // A complete file ends the loop with true. If fewer bytes than expected came in,
                // the loop sends another request from the new start.
                if (start >= current) {
                    if (monitor != null) {
                        monitor.done();
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (monitor != null) {
                    monitor.cancel();
                }
                return false;
            }
        }
    }

    protected File getTempFile(String url, boolean usePath) {
        String path = url;
        // use file URL path part or not.
        if (!usePath && url.contains("?")) {
            path = url.substring(0, url.indexOf("?"));
        }
        return new File(System.getProperty("java.io.tmpdir"), new String(Hex.encodeHex(DigestUtils.md5(path))));
    }

    /**
     * Sends params as a JSON body and extraParams as the query string, then returns at once. If
     * building the request throws, the error is only printed and the listener is never called.
     */
    public <T> void postAsync(String url, HashMap<String, Object> params, HashMap<String, Object> extraParams,
            HashMap<String, String> headers, final HttpResponseListener<T> httpResponseListener) {
        if (url == null) {
            throw new NullArgumentException("url");
        }
        try {
            url = buildUrl(url, extraParams);
            Request request = buildPostRequest(url, params, headers != null ? Headers.of(headers) : null, true);
            Call call = mOkHttpClient.newCall(request);
            parseNetData(call, httpResponseListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 网络请求数据 动态解析 (异步执行 根据设置请求类型 自定义解析)
     */
    @SuppressWarnings("unchecked")
    private static <T> void parseNetData(final Call call, final HttpResponseListener<T> httpResponseListener) {
        // enqueue runs the call on OkHttp's dispatcher threads, so both listener callbacks arrive
        // off the calling thread.
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The status code is not checked, so an error page is parsed like a normal
                    // reply. A null body throws here and ends up in onFailure.
                    String data = response.body().string();
                    CLog.d("response data:", data);
                    // Gson parses the text into the listener's declared type. A listener typed as
                    // String gets the raw text unparsed.
                    if (!String.class.equals(httpResponseListener.getType())) {
                        httpResponseListener.onResponse(new Gson().fromJson(data, (Type) httpResponseListener.getType()),
                                response.headers());
                    } else {
                        httpResponseListener.onResponse(data, response.headers());
                    }
                } catch (Exception e) {// 确保解析异常也可以回调
                    CLog.d("Http Exception:", e.getMessage());
                    e.printStackTrace();
                    // Parse errors are reported through the same onFailure as network errors, so
                    // the listener always gets exactly one callback per response.
                    httpResponseListener.onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures such as timeouts or refused connections go straight to the
                // listener.
                httpResponseListener.onFailure(call, e);
                e.printStackTrace();
            }
        });
    }

}
