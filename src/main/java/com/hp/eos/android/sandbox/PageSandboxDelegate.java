/*
 * Adds what a page script reads about itself: its page and app ids, app version, app and data
 * paths, screen and font scale, file resolving and buffer evaluation.
 */
package com.hp.eos.android.sandbox;

/**
 * What Lua sees of a page's sandbox.
 */
public interface PageSandboxDelegate extends DefaultSandboxDelegate {
    String getPageId();

    String getAppPath();

    String getDataPath();

    String getAppId();

    String getAppVersion();

    String _LUA_resolveFile(String uri);

    int eval(String buffer);

    float getScale();

    float getFontScale();
}
