/*
 * A Lua-table-compatible service with no state of its own that reports itself as non-singleton.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;

/**
 * The "permission" service Lua gets through registry.getService. The container registers it;
 * nothing in the container calls it.
 */
public class LUA_PermissionService extends AbstractLuaTableCompatible implements IService {
    @Override
    public boolean singleton() {
        return false;
    }
}
