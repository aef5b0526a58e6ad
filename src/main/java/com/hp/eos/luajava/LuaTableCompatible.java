/*
 * Lets a Java object describe itself as a LuaTable for Lua to read.
 */
package com.hp.eos.luajava;

/**
 * A Java object whose toLuaTable() entries Lua reads as its fields.
 */
public interface LuaTableCompatible {
    LuaTable toLuaTable();
}
