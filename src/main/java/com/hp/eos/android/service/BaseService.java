/*
 * Lua helpers for JSON conversion, keyed load and save with a database name and an optional ttl,
 * zip extraction, MD5 of strings and files, and dumps of values.
 */
package com.hp.eos.android.service;

/**
 * Conversions, storage and hashes for Lua.
 */
public interface BaseService {
    Object tojson(String str);

    String tostring(Object value);

    Object load(String key, String useDB);

    void save(String key, Object value, String useDB);

    void save(String key, Object value, String useDB, Double ttl);

    String unzip(String zipFileString, String outPathString, boolean overWrite);

    String md5String(String value);

    String fileMd5(String filePath);

    String dump(Object value);
}
