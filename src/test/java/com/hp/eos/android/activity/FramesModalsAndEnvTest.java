package com.hp.eos.android.activity;

import static com.solrotor.tni.ui.activity.AppStart.global;
import static com.solrotor.tni.ui.activity.AppStart.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.solrotor.tni.ui.activity.AppStart;
import com.solrotor.tni.ui.activity.CAPActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Frames with their own page stack, modals, the env choice and the container's events.
 */
@RunWith(RobolectricTestRunner.class)
public class FramesModalsAndEnvTest {
    private CAPActivity activity;

    @Before
    public void start() throws Exception {
        activity = AppStart.start();
    }

    private void index(String source) throws Exception {
        AppStart.globalSandbox().getPageSandbox("Bootstrap", "index").runLuaBufferDirect(source, null);
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void frameKeepsItsOwnPageStack() throws Exception {
        index("helper:pushPage{ pageId = 'frame' }");
        assertNotNull(AppStart.waitForText(activity, "Frame"));
        assertNotNull("the frame shows the Second app", AppStart.waitForText(activity, "Second"));

        AppStart.globalSandbox().getPageSandbox("Bootstrap", "frame")
                .runLuaBufferDirect("inner:pushApp{ appId = 'Bootstrap', pageId = 'widgets' }", null);
        assertNotNull(AppStart.waitForText(activity, "Widgets"));
        // the activity's own stack did not change
        assertEquals("frame", ((PageControllerImpl) getController()).getTopPage().getPageSandbox().getPageId());

        AppStart.globalSandbox().getPageSandbox("Bootstrap", "frame").runLuaBufferDirect("inner:popApp{}", null);
        assertTrue(AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return AppStart.find(activity.getWindow().getDecorView(), "Widgets") == null;
            }
        }));
    }

    private Object getController() throws Exception {
        java.lang.reflect.Field field = CAPActivity.class.getDeclaredField("pageController");
        field.setAccessible(true);
        return field.get(activity);
    }

    @Test
    public void modalIsPresentedAndDismissed() throws Exception {
        index("helper:presentModal{ model = { qName = 'view', subitems = { { qName = 'label', text = 'Modal', height = 40 } } } }");
        Dialog modal = ShadowDialog.getLatestDialog();
        assertNotNull(modal);
        assertTrue(modal.isShowing());
        assertNotNull(AppStart.find(modal.getWindow().getDecorView(), "Modal"));

        index("helper:dismissModal()");
        assertTrue(!modal.isShowing());
    }

    @Test
    public void envButtonPicksTheConfigAndStartsTheSandbox() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("app.name", "Order");
        properties.setProperty("server.http", "http://127.0.0.1:1/");
        properties.setProperty("%prod.server.http", "http://127.0.0.1:2/");
        GlobalSandbox.GlobalRootPath rootPath = new GlobalSandbox.GlobalRootPath() {
            @Override
            public File getRootFile() {
                return activity.getFilesDir();
            }

            @Override
            public String boot() {
                return "Bootstrap";
            }
        };
        final GlobalSandbox gs = new GlobalSandbox(activity, rootPath);
        InstallController controller = new InstallController(activity, gs, activity);
        controller.askForEnv(properties, Arrays.asList("dev=Development", "prod=Production"), rootPath,
                (PageController) getController(), controller);

        ViewGroup buttons = (ViewGroup) controller.dialog.findViewById(android.R.id.content);
        Button prod = (Button) AppStart.find(buttons, "Production");
        prod.performClick();
        assertEquals("prod", gs.getConfig().getEnv());
        assertEquals("http://127.0.0.1:2/", gs.getConfig().getServerHttp());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return CAPManager.getLastGlobalSandbox() == gs;
            }
        }));
    }

    @Test
    public void rotationAndBackgroundReachScripts() throws Exception {
        run("Bootstrap", "local d = sandbox.globalSandbox.dispatcher\n"
                + "d:bind('WillRotateDirection', function(direction) rotated = direction end)\n"
                + "d:bind('OnBackground', function() background = true end)");

        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        CAPManager.onConfigurationChanged(landscape);
        assertTrue(AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return "left".equals(global("Bootstrap", "rotated"));
            }
        }));

        // the app leaves the foreground: no process of it is in front any more
        shadowOf((android.app.ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setProcesses(new java.util.ArrayList<android.app.ActivityManager.RunningAppProcessInfo>());
        CAPManager.onStop();
        assertTrue(AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return global("Bootstrap", "background") != null;
            }
        }));
    }

    @Test
    public void registeredActivityOpensAndItsResultComesBack() throws Exception {
        AppStart.globalSandbox().nativeActivityService.regist("camera", CameraActivity.class);
        index("helper:pushActivity{ name = 'camera', note = 'x' }");
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());

        final int[] result = new int[2];
        ((PageController) getController()).startActivityForResult(new android.content.Intent(activity, CameraActivity.class), 5,
                new PageController.PageActivityIntentCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, android.content.Intent data) {
                        result[0] = requestCode;
                        result[1] = resultCode;
                    }
                });
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), android.app.Activity.RESULT_OK, null);
        assertEquals(5, result[0]);
        assertEquals(android.app.Activity.RESULT_OK, result[1]);
    }

    @Test
    public void permissionAnswerReachesTheListener() throws Exception {
        final int[] answer = { 0 };
        new PermissionHelper().checkPermission(activity, new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int requestCode) {
                answer[0] = requestCode;
            }

            @Override
            public void getPermissionFail(int requestCode) {
                answer[0] = -requestCode;
            }
        }, PermissionHelper.CAMERA, 77);
        assertEquals(0, answer[0]);

        activity.onRequestPermissionsResult(77, new String[] { android.Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(-77, answer[0]);
    }
}
