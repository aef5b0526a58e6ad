/*
 * Unchecked, so it can cross call layers without throws clauses; it carries only a message.
 */
package com.hp.eos.android.event;

/**
 * A Lua error seen by Java code that called into Lua.
 */
public class LuaErrorException extends RuntimeException {
    public LuaErrorException(String message) {
        super(message);
    }
}
