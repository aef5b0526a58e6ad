/*
 * Stand-in for the Tencent push SDK's manager (see XGPushBaseReceiver). No push server is
 * there, so a registration is always refused, and an unregistration is refused too, since nothing
 * can have registered. Each result reaches the app's receivers as the SDK's feedback broadcast.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;

public class XGPushManager {
    public static final int ERROR_REFUSED = 10004;

    /**
     * Ignores accessKey and answers at once, without the SDK's server exchange.
     */
    public static void registerPush(Context context, String accessKey) {
        feedback(context, XGPushBaseReceiver.OPERATION_REGISTER, ERROR_REFUSED);
    }

    public static void unregisterPush(Context context) {
        feedback(context, "unregister", ERROR_REFUSED);
    }

    private static void feedback(Context context, String operation, int code) {
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(context.getPackageName());
        intent.putExtra(XGPushBaseReceiver.EXTRA_OPERATION, operation);
        intent.putExtra(XGPushBaseReceiver.EXTRA_CODE, code);
        context.sendBroadcast(intent);
    }
}
