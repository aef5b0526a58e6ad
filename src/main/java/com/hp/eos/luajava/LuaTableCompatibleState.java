/*
 * Declares one setter through which the object receives the LuaState of each call.
 */
package com.hp.eos.luajava;

/**
 * A Java object that is handed the calling Lua state for the length of each call from Lua.
 */
public interface LuaTableCompatibleState {
    void setCurrentState(LuaState L);
}
