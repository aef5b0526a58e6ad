/*
 * Copies the navigation table into a HashMap so that typed getters can read it. Each getter reads
 * one key and copes with its absence, so a missing or mistyped entry gives null or false rather
 * than an exception.
 */
package com.hp.eos.android.data;

import com.hp.eos.android.sandbox.DefaultSandbox;

import java.util.HashMap;
import java.util.Map;

/**
 * The table a script passes to move between apps and pages ({appId=, pageId=, toTop=, sandbox=
 * ...}); the page it opens gets it in onCreated.
 */
public class AppContext extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public AppContext(Map<String, Object> context) {
        if (context != null) {
            putAll(context);
        }
    }

    public String getAppId() {
        return get("appId") == null ? null : get("appId").toString();
    }

    public String getPageId() {
        return get("pageId") == null ? null : get("pageId").toString();
    }

    public boolean isToTop() {
        // Only a real Boolean true counts; the string "true" or the number 1 gives false.
        return Boolean.TRUE.equals(get("toTop"));
    }

    public boolean isSwitchAll() {
        return Boolean.TRUE.equals(get("switchAll"));
    }

    public DefaultSandbox getSandbox() {
        Object sandbox = get("sandbox");
        return sandbox instanceof DefaultSandbox ? (DefaultSandbox) sandbox : null;
    }
}
