/*
 * Sends push broadcasts to the app's own package and checks which of them reach a Lua function
 * bound on the global dispatcher under PushNotification. Of four pushes, only the one whose custom
 * content names the notify_detail intent with an action query reaches Lua. Its action value
 * arrives as the event's data and is also stored in the global sandbox under notification_data.
 */
package com.lanrerio.receiver;

import static com.solrotor.tni.ui.activity.AppStart.global;
import static com.solrotor.tni.ui.activity.AppStart.run;
import static com.solrotor.tni.ui.activity.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solrotor.tni.ui.activity.AppStart;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pushed messages reach the started app's scripts through the manifest's push receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * setPackage limits the broadcast to this app, so the push receiver in its manifest handles
     * it. customContent is JSON text holding an intent URI, or empty.
     */
    private static void push(String customContent) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("title", "Order").putExtra("content", "Your tea").putExtra("custom_content", customContent));
    }

    @Test
    public void aNotifyDetailMessageReachesLuaAndOthersDoNot() throws Exception {
        AppStart.start();
        assertEquals(0, run("Bootstrap", "sandbox.globalSandbox.dispatcher:bind('PushNotification', "
                + "function(data) pushed = data; count = (count or 0) + 1 end)"));

        // The pushes are: another path, empty content, notify_detail without an action, and
        // notify_detail with action=tea. Only the last one should be counted.
        push("{\"intent\":\"order://app/orders?action=tea\"}");
        push("");
        push("{\"intent\":\"order://app/notify_detail\"}");
        push("{\"intent\":\"order://app/notify_detail?action=tea\"}");
        assertTrue(waitFor(() -> "tea".equals(global("Bootstrap", "pushed"))));
        // The extra wait gives any other deliveries time to arrive before count is checked to be
        // exactly 1.
        Thread.sleep(200);
        assertEquals(1.0, global("Bootstrap", "count"));
        assertEquals("tea", AppStart.globalSandbox().get("notification_data"));
    }
}
