/*
 * A single callback that takes the failing app's id and the error message.
 */
package com.hp.eos.luajava;

/**
 * Served by the framework app's Lua: receives the errors of every app.
 */
public interface ILuaError {
    void traceException(String appId, String message);
}
