/*
 * Drives the dialogs and overlays that Lua scripts in the started Bootstrap app raise, under
 * Robolectric. Each test runs a script with AppStart.run, polls with AppStart.waitFor until the
 * expected dialog, overlay or Lua global appears, presses dialog buttons, and then reads back the
 * globals the script set. The alert and confirm test wraps its script in async, so each blocking
 * call suspends the script until a button is clicked and the dialogs appear one at a time, in
 * script order.
 */
package com.hp.eos.luajava;

import static com.solrotor.tni.ui.activity.AppStart.global;
import static com.solrotor.tni.ui.activity.AppStart.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.solrotor.tni.ui.activity.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * EOS.alert, EOS.confirm and the busy and progress overlays, from scripts.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Names the app whose Lua state both run and global address; a script and the reads that check
     * it must use the same app, or the globals read back as null.
     */
    private static final String APP = "Bootstrap";

    @Before
    public void start() throws Exception {
        // Runs before every test, so each test begins with the program already started.
        AppStart.start();
    }

    /**
     * Polls until the latest shown dialog is visible and its content text equals message, then
     * returns the latest dialog. It matches on text because ShadowDialog only exposes the latest
     * dialog: a dialog from an earlier step that is still showing has different text and will not
     * match. The boolean from waitFor is not checked, so after a timeout whatever dialog is latest
     * is returned and the caller's assertions fail.
     */
    private static Dialog waitForDialog(final String message) throws InterruptedException {
        AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                // Null before any dialog has been shown, hence the null check.
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing()
                        && message.equals(((TextView) dialog.findViewById(com.hp.eos.android.R.id.txt_content)).getText().toString());
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        // performClick runs the button's listener at once; that listener is what answers the
        // waiting script.
        dialog.findViewById(id).performClick();
    }

    @Test
    public void alertAndConfirmWaitForTheAnswer() throws Exception {
        // Each alert or confirm blocks the coroutine, so alerted stays nil until OK is pressed,
        // and each confirm only shows after the one before it is answered.
        run(APP, "async(function()\n"
                + "  EOS.alert('Note', 'Saved', 'OK')\n"
                + "  alerted = true\n"
                + "  yes = EOS.confirm('Question', 'Delete?', 'Delete', 'Keep')\n"
                + "  no = EOS.confirm('Question', 'Really?', 'Delete', 'Keep')\n"
                + "end)");

        Dialog alert = waitForDialog("Saved");
        assertEquals("Note", ((TextView) alert.findViewById(com.hp.eos.android.R.id.txt_title)).getText().toString());
        // Proves the alert blocks: the script line after it has not run yet.
        assertEquals(null, global(APP, "alerted"));
        click(alert, com.hp.eos.android.R.id.btn_confirm);

        click(waitForDialog("Delete?"), com.hp.eos.android.R.id.btn_confirm);
        click(waitForDialog("Really?"), com.hp.eos.android.R.id.btn_cancel);
        // no is the last global the script sets, so once it is non-null every earlier assignment
        // has also run.
        assertTrue(AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return global(APP, "no") != null;
            }
        }));
        assertEquals(true, global(APP, "alerted"));
        // Lua numbers come back as Double: confirm answers 1 and cancel answers 0.
        assertEquals(1.0, global(APP, "yes"));
        assertEquals(0.0, global(APP, "no"));
    }

    @Test
    public void busyAndProgressShowOverThePages() throws Exception {
        // The test expects setProgress(0.25) to be rendered as "25%". EOS.busy and EOS.animation
        // must call their function with the extra argument. EOS.space returns two values, which
        // are only checked to be positive.
        run(APP, "helper:startBusy('30%', 'Loading')\n"
                + "EOS.busy(function(a) busyArg = a end, 'x')\n"
                + "helper:setProgress(0.25)\n"
                + "width, height = EOS.space('Hello', 16, 100)\n"
                + "EOS.animation(function(v) animated = v end, 'done')");
        assertTrue(AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                // Polled rather than checked once, because the overlay may appear only after run
                // has returned.
                return AppStart.globalSandbox().dialogService.isShowing();
            }
        }));
        // The busy overlay is looked up as views inside the activity's root layout, not through
        // ShadowDialog.
        View root = com.solrotor.tni.ui.activity.CAPActivity.instance.findViewById(com.solrotor.tni.R.id.root_layout);
        // the app's own busy overlay (CBusyDialog) spins its image and shows no message
        assertNotNull(root.findViewById(com.solrotor.tni.R.id.load).getAnimation());
        assertNotNull(AppStart.find(root, "25%"));
        assertEquals("x", global(APP, "busyArg"));
        assertEquals("done", global(APP, "animated"));
        assertTrue(((Double) global(APP, "width")) > 0 && ((Double) global(APP, "height")) > 0);

        // stopBusy must hide the overlay; this is polled the same way as the show.
        run(APP, "helper:stopBusy()");
        assertTrue(AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return !AppStart.globalSandbox().dialogService.isShowing();
            }
        }));
    }
}
