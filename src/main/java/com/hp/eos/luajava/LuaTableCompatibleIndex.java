/*
 * Declares one lookup method. A shared sentinel Object, equal only to itself, is used to mean "no
 * value".
 */
package com.hp.eos.luajava;

/**
 * A Java object that answers Lua reads of its fields (__index).
 */
public interface LuaTableCompatibleIndex {
    /** Returned when the object has no value for the key, since null is a real value. */
    Object IGNORE_VALUE = new Object();

    Object index(Object key);
}
