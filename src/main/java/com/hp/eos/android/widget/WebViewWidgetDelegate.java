/*
 * Registers a LuaFunction for a URL scheme, runs JavaScript, loads a URL or HTML with a path, and
 * passes on a message map. Every member except setSchemeHandler is marked UIThread.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.LuaFunction;

import java.util.Map;

/**
 * What Lua may call on a web view.
 */
public interface WebViewWidgetDelegate extends AbstractWidgetDelegate {
    void setSchemeHandler(String scheme, LuaFunction func);

    @UIThread
    void execute(String js);

    @UIThread
    void loadURL(String url);

    @UIThread
    void showMessage(Map<String, Object> data);

    @UIThread
    void loadHTML(Object html, String path);
}
