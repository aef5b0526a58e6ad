/*
 * One-call hook for a service's setup after creation; it takes and returns nothing.
 */
package com.hp.eos.android.service;

/**
 * A service told once ESRegistry has created it.
 */
public interface OnLoad {
    void onLoad();
}
