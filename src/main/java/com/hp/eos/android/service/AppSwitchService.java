/*
 * Each switch, push or pop of an app or a page is driven by a single AppContext argument.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.data.AppContext;

/**
 * Moves between apps and pages.
 */
public interface AppSwitchService {
    void switchApp(AppContext context);

    void pushApp(AppContext context);

    void popApp(AppContext context);

    void popPage(AppContext context);

    void switchPage(AppContext context);

    void popAndPushApp(AppContext context);
}
