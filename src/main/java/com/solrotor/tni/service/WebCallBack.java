/*
 * Callback that receives one result object, for example a PayResult.
 */
package com.solrotor.tni.service;

public interface WebCallBack {
    void back(Object obj);
}
