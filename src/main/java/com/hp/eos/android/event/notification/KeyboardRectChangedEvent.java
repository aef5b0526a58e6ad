/*
 * Fixes the key so that callers supply only the rect, whose type is left open as Object.
 */
package com.hp.eos.android.event.notification;

/**
 * Broadcast to Lua under the key "KeyboardRectChanged", with the rect as its data.
 */
public class KeyboardRectChangedEvent extends BroadcastEvent {
    public KeyboardRectChangedEvent(Object rect) {
        super("KeyboardRectChanged", rect);
    }
}
