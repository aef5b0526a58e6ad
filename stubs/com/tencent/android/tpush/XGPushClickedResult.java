/*
 * Stand-in for the Tencent push SDK's notification click result (see XGPushBaseReceiver); the
 * stand-in shows no notifications, so none is made.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {
    public static final int NOTIFACTION_CLICKED_TYPE = 0;
    public static final int NOTIFACTION_DELETED_TYPE = 2;
    private int actionType;

    /**
     * Always 0 (clicked), since nothing sets the field.
     */
    public int getActionType() {
        return actionType;
    }
}
