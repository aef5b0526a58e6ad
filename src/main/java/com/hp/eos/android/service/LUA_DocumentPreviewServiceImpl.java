/*
 * A Lua-table-compatible service object that keeps the Android Context it was built with and
 * reports itself as not a singleton, so Lua reads its table entries as fields.
 */
package com.hp.eos.android.service;

import android.content.Context;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;

/**
 * The "documentpreview" service Lua gets through registry.getService: documents. The container registers it;
 * nothing in the container calls it.
 */
public class LUA_DocumentPreviewServiceImpl extends AbstractLuaTableCompatible implements IService {
    private final Context context;

    public LUA_DocumentPreviewServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean singleton() {
        return false;
    }
}
