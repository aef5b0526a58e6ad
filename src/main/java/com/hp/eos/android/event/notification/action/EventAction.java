/*
 * A single-method callback, so a Lua function wrapper or an anonymous Java class can be bound to a
 * key.
 */
package com.hp.eos.android.event.notification.action;

import com.hp.eos.android.event.notification.BaseEvent;

/**
 * What runs when an event of the key it is bound to is dispatched.
 */
public interface EventAction {
    void perform(BaseEvent event);
}
