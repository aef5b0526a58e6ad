/*
 * Declares one no-argument, no-result hook tied to the collection of the object's Lua userdata.
 */
package com.hp.eos.luajava;

/**
 * A Java object told when Lua collects its userdata (__gc).
 */
public interface LuaTableCompatibleGC {
    void __gc();
}
