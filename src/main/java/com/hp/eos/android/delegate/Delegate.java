/*
 * Declares a release step and access to the wrapped target object.
 */
package com.hp.eos.android.delegate;

/**
 * An object handed to Lua through a proxy that can be cut off from its target.
 */
public interface Delegate {
    void release();

    Object getTarget();
}
