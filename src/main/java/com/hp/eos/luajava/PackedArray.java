/*
 * Wraps several results in one object. A varargs array is stored as given and is not copied.
 */
package com.hp.eos.luajava;

/**
 * Returned by a Java method to give Lua several results.
 */
public class PackedArray {
    public final Object[] array;

    public PackedArray(Object... array) {
        this.array = array;
    }
}
