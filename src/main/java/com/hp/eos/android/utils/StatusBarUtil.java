/*
 * Switches an activity's status bar icons between dark and light by toggling the light-status-bar
 * flag on its decor view. Both public methods funnel into setLight.
 */
package com.hp.eos.android.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Dark or light status bar icons.
 */
public final class StatusBarUtil {
    private StatusBarUtil() {
    }

    /** Dark icons, for a light status bar. */
    public static void StatusBarDarkMode(Activity activity) {
        setLight(activity, true);
    }

    /** Light icons, for a dark status bar. */
    public static void StatusBarLightMode(Activity activity) {
        setLight(activity, false);
    }

    private static void setLight(Activity activity, boolean darkIcons) {
        // The flag exists from API 23, so older devices and a null activity are left unchanged.
        if (activity == null || Build.VERSION.SDK_INT < 23) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        // Reading the current flags first keeps other system UI bits, such as fullscreen, as they
        // are; only the one bit is set or cleared.
        int flags = decor.getSystemUiVisibility();
        flags = darkIcons ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }
}
