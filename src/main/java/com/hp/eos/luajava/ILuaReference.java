/*
 * Exposes the reference key, the LuaState that owns it and an environment reference. setRef sets
 * the key and the state together.
 */
package com.hp.eos.luajava;

/**
 * A Java object held by a reference in a Lua environment table.
 */
public interface ILuaReference {
    int getRef();

    LuaState getRefState();

    int getEnvRef();

    void setRef(int ref, LuaState state);
}
