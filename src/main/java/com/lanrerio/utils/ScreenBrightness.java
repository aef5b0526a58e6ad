/*
 * Nudges the current activity window's brightness up or down by a step on the 0 to 255 scale and
 * returns the result.
 */
package com.lanrerio.utils;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

import com.hp.eos.android.conf.CAPManager;

/**
 * The brightness of the current activity's window.
 */
public class ScreenBrightness {
    /**
     * Moves the brightness by step (of 255), from the system's when the window has none of its
     * own, and returns the new one from 0 to 1.
     */
    public float setnewBrightness(int step) {
        Activity activity = CAPManager.getCurrentActivity();
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        float current = params.screenBrightness;
        // A negative value means the window follows the system setting, so the system's 0 to 255
        // value is read and scaled; 128 is used when it cannot be read.
        if (current < 0) {
            current = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
        }
        // Example: window unset, system value 128 and step 25 give about 0.502 + 0.098 = 0.6; the
        // result is kept within 0 to 1.
        params.screenBrightness = Math.max(0f, Math.min(1f, current + step / 255f));
        activity.getWindow().setAttributes(params);
        return params.screenBrightness;
    }
}
