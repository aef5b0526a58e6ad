/*
 * Marker for Lua-reachable services; singleton() says whether one instance is shared.
 */
package com.hp.eos.android.service;

/**
 * A service Lua gets through registry.getService(name); ESRegistry keeps a singleton one.
 */
public interface IService {
    boolean singleton();
}
