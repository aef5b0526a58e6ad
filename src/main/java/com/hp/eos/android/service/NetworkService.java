package com.hp.eos.android.service;

/**
 * URL encoding for Lua.
 */
public interface NetworkService {
    /**
     * Encodes a string for use in a URL.
     */
    String urlencode(String str);

    /**
     * Decodes a URL-encoded string back to plain text.
     */
    String urldecode(String str);
}
