/*
 * Stand-in for the Alipay SDK's payment call, which no registry serves and no payment service
 * backs here: every payment ends unpaid, as a payment the user cancelled ("6001").
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * Ignores both arguments; the SDK's payV2 runs the payment flow.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "No payment service: unpaid.");
        return result;
    }
}
