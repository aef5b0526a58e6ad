/*
 * Stand-in for the Tencent push SDK's registration result (see XGPushBaseReceiver).
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
    private final String token;

    XGPushRegisterResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
