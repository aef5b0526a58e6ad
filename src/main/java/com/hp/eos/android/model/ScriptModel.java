/*
 * An immutable holder for one script path, kept exactly as given.
 */
package com.hp.eos.android.model;

/**
 * A script of a page description: {"src": "index.lua"}.
 */
public class ScriptModel {
    private final String src;

    public ScriptModel(String src) {
        this.src = src;
    }

    public String getSrc() {
        return src;
    }
}
