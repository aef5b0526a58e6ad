/*
 * Adapts a Lua function to EventAction, so Lua callbacks sit in the same bindings as Java ones.
 */
package com.hp.eos.android.event.notification.action;

import com.hp.eos.android.event.notification.BaseEvent;
import com.hp.eos.luajava.LuaFunction;

/**
 * Calls a Lua function with the event's data and key.
 */
public class LuaEventAction implements EventAction {
    private final LuaFunction function;

    public LuaEventAction(LuaFunction function) {
        this.function = function;
    }

    @Override
    public void perform(BaseEvent event) {
        // Arguments go data first, then key; any return value is discarded.
        function.executeWithoutReturnValue(event.getData(), event.getKey());
    }
}
