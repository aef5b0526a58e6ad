/*
 * Declares one hook that receives each key and value Lua writes to the object.
 */
package com.hp.eos.luajava;

/**
 * A Java object that takes Lua writes to its fields (__newindex); true when it took the value.
 */
public interface LuaTableCompatibleNewIndex {
    boolean newindex(Object key, Object value);
}
