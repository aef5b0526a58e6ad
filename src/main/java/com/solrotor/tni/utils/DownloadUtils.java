/*
 * Fetches an image over HTTP with one shared OkHttp client and decodes it into a Bitmap.
 */
package com.solrotor.tni.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads of the app layer.
 */
public final class DownloadUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private DownloadUtils() {
    }

    /** The picture at the URL, or null when it can't be had. */
    public static Bitmap loadHttpBitmap(String url) {
        try {
            // The call runs synchronously, so the calling thread waits for the whole response.
            Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute();
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                // The body of an unsuccessful response is closed before null is returned.
                if (body != null) {
                    body.close();
                }
                return null;
            }
            byte[] bytes = body.bytes();
            // decodeByteArray gives null for bytes that are not an image, so undecodable data also
            // yields null.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            return null;
        }
    }
}
