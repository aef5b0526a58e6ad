/*
 * Stand-in for the Tencent push SDK (tpush), which no registry serves and no push server backs
 * here. The receiver base turns the SDK's broadcasts into callbacks: a pushed text message
 * (ACTION_PUSH_MESSAGE with title, content and custom_content) and the result of a
 * registration or unregistration (ACTION_FEEDBACK).
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final int SUCCESS = 0;
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    static final String EXTRA_OPERATION = "operation";
    static final String EXTRA_CODE = "code";
    static final String OPERATION_REGISTER = "register";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only pushed messages and feedback are dispatched; unlike the SDK, nothing here calls the
        // tag or notification callbacks.
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("title"),
                    intent.getStringExtra("content"), intent.getStringExtra("custom_content")));
        } else if (ACTION_FEEDBACK.equals(intent.getAction())) {
            // a feedback without a code is a failure
            int code = intent.getIntExtra(EXTRA_CODE, XGPushManager.ERROR_REFUSED);
            if (OPERATION_REGISTER.equals(intent.getStringExtra(EXTRA_OPERATION))) {
                // The token is always null, where the SDK's result carries the device token.
                onRegisterResult(context, code, new XGPushRegisterResult(null));
            } else {
                onUnregisterResult(context, code);
            }
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);
}
