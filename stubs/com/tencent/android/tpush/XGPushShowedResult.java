/*
 * Stand-in for the Tencent push SDK's shown-notification result (see XGPushBaseReceiver); the
 * stand-in shows no notifications, so none is made.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
