/*
 * Each method maps to one script callback; the two boolean ones hand an answer back to the page,
 * while the rest only notify.
 */
package com.hp.eos.android.event;

import com.hp.eos.android.data.AppContext;

/**
 * The functions a page's scripts define, called by the page through LuaProxyBuilder.
 */
public interface PageLifecycle {
    void onCreated(AppContext context);

    void onFronted();

    void onIdle();

    void onDestroy();

    boolean interceptNavBack();

    boolean onNavBack();

    void onSwipeLeft();

    void onSwipeRight();

    void onSwipeUp();

    void onSwipeDown();
}
