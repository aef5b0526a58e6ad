/*
 * Declares keyed storage with an optional scope, plus a timeout on one save overload; the shorter
 * overloads leave out the scope or the timeout.
 */
package com.hp.eos.android.database;

/**
 * Values kept per scope across starts.
 */
public interface SystemDatabase {
    String loadString(String key, String scope);

    String loadString(String key);

    Object load(String key, String scope);

    void save(String key, Object object);

    void save(String key, Object object, String scope);

    void save(String key, Object object, String scope, Double timeout);

    void delete(String key, String scope);
}
