/*
 * A sandbox that is itself a map and owns an event dispatcher that dispatchEvent forwards to.
 * toLuaTable exposes the scope id and that dispatcher to Lua. Scope, app and global lookups return
 * null here, and subclasses override them.
 */
package com.hp.eos.android.sandbox;

import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.event.notification.BaseEvent;
import com.hp.eos.android.event.notification.EventDispatcher;
import com.hp.eos.luajava.LuaTable;

public abstract class DefaultSandbox extends EOSMap implements DefaultSandboxDelegate, LuaTableCompatibleDelegate {

    private EventDispatcher dispatcher = new EventDispatcher();
    public boolean isDestory;

    public DefaultSandbox() {

    }

    /**
     * Marks the sandbox destroyed before emptying its map. Subclasses test isDestory to skip
     * repeated teardown.
     */
    public void destroy() {
        isDestory = true;
        this.clear();
    }

    @Override
    public void release() {
    }

    @Override
    public LuaTable toLuaTable() {
        LuaTable table = new LuaTable();
        table.map.put("scopeId", getScopeId());
        table.map.put("dispatcher", dispatcher);
        return table;
    }

    public int dispatchEvent(BaseEvent baseEvent) {
        return dispatcher.dispatchEvent(baseEvent);
    }

    @Override
    public AppSandbox getAppSandbox() {
        return null;
    }

    @Override
    public GlobalSandbox getGlobalSandbox() {
        return null;
    }

    @Override
    public String getScopeId() {
        return null;
    }

    @Override
    public Object getTarget() {
        return this;
    }

}
