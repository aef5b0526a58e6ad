/*
 * Remembers the exact action, key and dispatcher of one binding, so that unbinding later needs no
 * arguments.
 */
package com.hp.eos.android.event.notification.action;

import com.hp.eos.android.event.notification.EventDispatcher;

/**
 * Handed back by bind, so that Lua can unbind the action: w:unbind().
 */
public class EventActionWrapper {
    private final EventAction action;
    private final String key;
    private final EventDispatcher dispatcher;

    public EventActionWrapper(EventAction action, String key, EventDispatcher dispatcher) {
        this.action = action;
        this.key = key;
        this.dispatcher = dispatcher;
    }

    public void unbind() {
        // Passes back the same action instance and key that were captured at bind time.
        dispatcher.unbind(key, action);
    }
}
