/*
 * Wraps the push SDK as one shared instance per process. initXGPush registers the device under the
 * push key, and unRegister reverses that. bindToken copies the SDK's token into the last global
 * sandbox under push_token, and does nothing while no sandbox exists.
 */
package com.lanrerio;

import android.content.Context;

import com.hp.eos.android.conf.CAPManager;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

/**
 * Push registration of the app: registers with the push service under the app's push key,
 * unregisters, and once registered hands the device token to the scripts ("push_token").
 */
public class XGService {
    private static XGService instance;
    private final Context context;

    private XGService(Context context) {
        // The application context is kept because the instance outlives any activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create one instance; later calls ignore the
     * context they pass.
     */
    public static synchronized XGService getInstance(Context context) {
        if (instance == null) {
            instance = new XGService(context);
        }
        return instance;
    }

    public void initXGPush(String pushKey) {
        XGPushManager.registerPush(context, pushKey);
    }

    public void unRegister() {
        XGPushManager.unregisterPush(context);
    }

    public void bindToken() {
        if (CAPManager.getLastGlobalSandbox() != null) {
            CAPManager.getLastGlobalSandbox().put("push_token", XGPushConfig.getToken(context));
        }
    }
}
