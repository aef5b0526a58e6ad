/*
 * Reads a parsed manifest map through string getters, converting any value with toString and
 * supplying defaults for category and main.
 */
package com.hp.eos.android.model;

import java.util.Map;

/**
 * An app's manifest.json: {"appId", "version", "index" (the first page), "category", "main"
 * (the script the app's Lua state runs first, main.lua by default), ...}.
 */
public class Manifest {
    private final Map<String, Object> content;

    public Manifest(Map<String, Object> content) {
        this.content = content;
    }

    private String get(String key) {
        Object v = content.get(key);
        return v == null ? null : v.toString();
    }

    public String getAppId() {
        return get("appId");
    }

    public String getVersion() {
        return get("version");
    }

    public String getIndex() {
        return get("index");
    }

    public String getCategory() {
        String category = get("category");
        // A missing category gives "" rather than null.
        return category == null ? "" : category;
    }

    public boolean hasMain() {
        // True even when the key maps to null; in that case getMain still falls back to "main.lua"
        // while hasMain says yes.
        return content.containsKey("main");
    }

    public String getMain() {
        String main = get("main");
        return main == null ? "main.lua" : main;
    }
}
