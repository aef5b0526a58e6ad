package com.hp.eos.android.cache;

/**
 * Makes the value a cache lacks.
 */
public interface Provider<T> {
    T get();
}
