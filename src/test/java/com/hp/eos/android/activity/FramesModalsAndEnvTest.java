/*
 * Robolectric tests that drive the running container with Lua snippets run in page sandboxes, then
 * check the screen, dialogs or sandbox globals. Each test starts the app through AppStart. They
 * cover a frame's inner page stack, modals, picking an env at start, rotation and background
 * events, and activity results routed back to a page callback.
 */
package com.hp.eos.android.activity;

import static com.solrotor.tni.ui.activity.AppStart.global;
import static com.solrotor.tni.ui.activity.AppStart.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.Button;

import com.hp.eos.android.conf.CAPManager;
import com.solrotor.tni.app.AbsApplication;
import com.solrotor.tni.ui.activity.AppStart;
import com.solrotor.tni.ui.activity.CAPActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Frames with their own page stack, modals, the env choice and the container's events.
 */
@RunWith(RobolectricTestRunner.class)
public class FramesModalsAndEnvTest {
    private void index(String source) throws Exception {
        // Runs the script in the Bootstrap app's index page, then lets pending work finish so its
        // effects can be asserted at once.
        AppStart.globalSandbox().getPageSandbox("Bootstrap", "index").runLuaBufferDirect(source, null);
        AppStart.idle();
    }

    @Test
    public void frameKeepsItsOwnPageStack() throws Exception {
        final CAPActivity activity = AppStart.start();
        index("helper:pushPage{ pageId = 'frame' }");
        assertNotNull(AppStart.waitForText(activity, "Frame"));
        assertNotNull("the frame shows the Second app", AppStart.waitForText(activity, "Second"));

        // The push goes through the frame's inner navigator, named inner in the frame page's
        // script.
        AppStart.globalSandbox().getPageSandbox("Bootstrap", "frame")
                .runLuaBufferDirect("inner:pushApp{ appId = 'Bootstrap', pageId = 'widgets' }", null);
        assertNotNull(AppStart.waitForText(activity, "Widgets"));
        // the activity's own stack did not change
        assertEquals("frame", AppStart.pageController(activity).getTopPage().getPageSandbox().getPageId());

        AppStart.globalSandbox().getPageSandbox("Bootstrap", "frame").runLuaBufferDirect("inner:popApp{}", null);
        // Popping the inner app removes Widgets again, and waitFor polls until the text has gone
        // from the window.
        assertTrue(AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return AppStart.find(activity.getWindow().getDecorView(), "Widgets") == null;
            }
        }));
    }

    @Test
    public void modalIsPresentedAndDismissed() throws Exception {
        AppStart.start();
        index("helper:presentModal{ model = { qName = 'view', subitems = { { qName = 'label', text = 'Modal', height = 40 } } } }");
        // The modal shows as a Dialog, the latest one Robolectric recorded.
        Dialog modal = ShadowDialog.getLatestDialog();
        assertNotNull(modal);
        assertTrue(modal.isShowing());
        assertNotNull(AppStart.find(modal.getWindow().getDecorView(), "Modal"));

        index("helper:dismissModal()");
        // dismissModal hides that same dialog object.
        assertTrue(!modal.isShowing());
    }

    /** The application with a list of envs and no env in its properties. */
    public static class EnvListApplication extends AbsApplication {
        @Override
        public Properties getProperties() throws IOException {
            // Adds the env list on top of the normal properties without setting env, which makes
            // CAPActivity ask for the env instead of starting. The %prod. prefixed key gives the
            // prod env its own server URL, which is checked after the pick.
            Properties properties = super.getProperties();
            properties.setProperty("envs", "dev=Development,prod=Production");
            properties.setProperty("%prod.server.http", "http://127.0.0.1:2/");
            return properties;
        }
    }

    @Test
    @Config(application = EnvListApplication.class)
    public void withAnEnvListTheStartAsksForTheEnv() throws Exception {
        CAPActivity activity = AppStart.launch();
        // No global sandbox is recorded until an env is chosen, because the sandbox starts only
        // after the pick.
        assertNull("nothing starts before the pick", CAPManager.getLastGlobalSandbox());

        Button prod = (Button) AppStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Production");
        prod.performClick();
        // Picking Production opens a further alert, which is answered with its negative button
        // before the start goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(AppStart.waitForText(activity, "Welcome"));
        assertEquals("prod", AppStart.globalSandbox().getConfig().getEnv());
        // The value is the one set under %prod.server.http above.
        assertEquals("http://127.0.0.1:2/", AppStart.globalSandbox().getConfig().getServerHttp());
    }

    @Test
    public void rotationAndBackgroundReachScripts() throws Exception {
        CAPActivity activity = AppStart.start();
        // The script binds the dispatcher's rotation and background events and records them in the
        // Bootstrap globals rotated and background.
        run("Bootstrap", "local d = sandbox.globalSandbox.dispatcher\n"
                + "d:bind('WillRotateDirection', function(direction) rotated = direction end)\n"
                + "d:bind('OnBackground', function() background = true end)");

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A landscape configuration change is expected to reach the script as direction "left".
        AppStart.launched.configurationChange(landscape);
        assertTrue(AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return "left".equals(global("Bootstrap", "rotated"));
            }
        }));

        // the app leaves the foreground: no process of it is in front any more
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
        // Pausing and stopping should then fire OnBackground, which sets the background global.
        AppStart.launched.pause().stop();
        assertTrue(AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return global("Bootstrap", "background") != null;
            }
        }));
    }

    @Test
    public void registeredActivityOpensAndItsResultComesBack() throws Exception {
        CAPActivity activity = AppStart.start();
        // Registers CameraActivity under the name camera, so pushActivity with that name starts
        // it.
        AppStart.globalSandbox().nativeActivityService.regist("camera", CameraActivity.class);
        index("helper:pushActivity{ name = 'camera', note = 'x' }");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());

        final int[] result = new int[2];
        // The result reaches this callback through CAPActivity.onActivityResult, which hands every
        // result to the page controller, so the callback gets back code 5 and RESULT_OK.
        AppStart.pageController(activity).startActivityForResult(new Intent(activity, CameraActivity.class), 5,
                new PageController.PageActivityIntentCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        result[0] = requestCode;
                        result[1] = resultCode;
                    }
                });
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(5, result[0]);
        assertEquals(Activity.RESULT_OK, result[1]);
    }
}
