/*
 * Holds one cached download row as public fields, and decodes its bytes to a Bitmap on request.
 */
package com.hp.eos.android.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A downloaded resource with its HTTP cache information, as CacheImageDBService keeps it.
 */
public class DBCache {
    public String url_key;
    public String header;
    public String etag;
    public short cacheable;
    public byte[] data;
    public String type;
    public long expired;

    public Bitmap getBitmapData() {
        // Decodes anew on every call; null data gives null, as do bytes that BitmapFactory cannot
        // decode.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
