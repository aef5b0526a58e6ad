/*
 * Fixes the key, so senders pass only the body, whatever its type.
 */
package com.hp.eos.android.event.notification;

/**
 * Broadcast to Lua under the key "PushNotification", with the body as its data.
 */
public class PushNotificationEvent extends BroadcastEvent {
    public PushNotificationEvent(Object body) {
        super("PushNotification", body);
    }
}
