/*
 * Stand-in for the Tencent push SDK's settings (see XGPushBaseReceiver): the device token that a
 * successful registration gives. The stand-in refuses every registration, so there is none.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    /**
     * Ignores the context; the SDK returns the stored token.
     */
    public static String getToken(Context context) {
        return null;
    }
}
