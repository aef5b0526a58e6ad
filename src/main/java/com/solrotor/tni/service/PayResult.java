/*
 * Holds the three values of an Alipay payment's raw result map.
 */
package com.solrotor.tni.service;

import java.util.Map;

/**
 * The result of an Alipay payment, as the page gets it: resultStatus ("9000" paid), result and memo.
 */
public class PayResult {
    private final String resultStatus;
    private final String result;
    private final String memo;

    /**
     * A key missing from the map leaves the matching field null.
     */
    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }
}
