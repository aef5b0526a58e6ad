/*
 * LuaState wraps implementations in JavaClosureFunction, which gives closeure a fresh frame that
 * holds the call's arguments.
 */
package com.hp.eos.luajava;

/**
 * A Java function pushed to Lua: it reads its arguments from L's stack and returns how many
 * results it pushed.
 */
public interface LuaJavaClosure {
    int closeure(LuaState L);
}
