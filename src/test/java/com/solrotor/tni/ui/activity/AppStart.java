/*
 * Drives the app under Robolectric as a device would. reset() empties the static state that
 * CAPManager, ShakeService, HtmlInterface, FileProvider and the model manager keep between tests,
 * launch() builds and sets up CAPActivity, and start() then polls until the bootstrap app's first
 * page shows. Every wait runs the main looper from the test thread and sleeps briefly between
 * checks, so work posted from other threads gets its turn. Once a page is up, openPage,
 * pageObject, run and global reach into the Lua states behind the last global sandbox, locking a
 * state while they touch its stack. The find and dump helpers walk the view tree.
 */
package com.solrotor.tni.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.eos.android.activity.PageControllerImpl;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.ShakeService;
import com.hp.eos.luajava.LuaState;
import com.solrotor.tni.cus.widget.HtmlInterface;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the program as Android does (the launcher Activity) and waits for what it shows.
 */
public final class AppStart {
    private AppStart() {
    }

    /**
     * Forgets what an earlier test left in the container's static state (each test has a new
     * Application, the statics stay) and registers the network receiver with this test's.
     */
    public static void reset() throws Exception {
        Field receiver = CAPManager.class.getDeclaredField("netWorkStateReceiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
        CAPManager.initNetWorkListener();
        CAPManager.ALL_GLOBALSANDBOX.clear();
        ShakeService.mShakeListener = null;
        HtmlInterface.wxservice = null;
        // FileProvider keeps each authority's roots, which were an earlier test's folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ApplicationModelManager.getInstance().clear();
    }

    /** The controller of the CAPActivity that launch() launched, to drive it as Android does. */
    public static ActivityController<CAPActivity> launched;

    /** Launches CAPActivity as Android does, after reset(); waits for nothing. */
    public static CAPActivity launch() throws Exception {
        // Runs before the activity is built, so its startup meets none of the static state an
        // earlier test left.
        reset();
        // setup() takes the activity through create, start, resume and visible as one launch; the
        // controller stays in launched for later lifecycle steps.
        launched = Robolectric.buildActivity(CAPActivity.class).setup();
        return launched.get();
    }

    /** Launches CAPActivity and waits until the bootstrap app's first page shows. */
    public static CAPActivity start() throws Exception {
        CAPActivity activity = launch();
        // Waits up to 20 seconds for the label text that the first page shows.
        if (waitForText(activity, "Welcome") == null) {
            throw new AssertionError("the first page did not show");
        }
        return activity;
    }

    /** Pushes a page of the bootstrap app from its first page, as a script does, and waits for it. */
    public static PageSandbox openPage(final String pageId) throws Exception {
        // Needs the index page open, as start() leaves it. The id is spliced into a single-quoted
        // Lua string, so it must hold no quote or backslash.
        globalSandbox().getPageSandbox("Bootstrap", "index")
                .runLuaBufferDirect("helper:pushPage{ pageId = '" + pageId + "' }", null);
        // The page may appear only after the looper runs, so its sandbox is polled for, up to 10
        // seconds.
        if (!waitFor(() -> globalSandbox().getPageSandbox("Bootstrap", pageId) != null)) {
            throw new AssertionError("the page " + pageId + " did not open");
        }
        return globalSandbox().getPageSandbox("Bootstrap", pageId);
    }

    public static GlobalSandbox globalSandbox() {
        return CAPManager.getLastGlobalSandbox();
    }

    /** The Lua state of an installed app. */
    public static LuaState lua(String appId) {
        return globalSandbox().getAppSandbox(appId).getLua();
    }

    /** The Java object a page's scripts know by this name, such as a widget by its id. */
    public static Object pageObject(PageSandbox page, String name) {
        // The lock keeps other threads that use this state from changing its stack between the
        // push and the pop.
        LuaState L = page.getState();
        L.lock();
        try {
            // Stack: the page's environment table from the registry, then the named field on top
            // of it; pop(2) removes both and leaves the stack as it was found.
            L.rawGetI(LuaState.LUA_REGISTRYINDEX, page.envRef);
            L.getField(-1, name);
            Object object = L.toJavaObject(-1);
            L.pop(2);
            return object;
        } finally {
            L.unlock();
        }
    }

    /** Runs Lua source in the app's globals; returns the chunk's status (0 when it ran). */
    public static int run(String appId, String source) throws Exception {
        return lua(appId).runBuffer(source.getBytes("UTF-8"), "test", 0);
    }

    /** The global's value, as Lua hands it to Java. */
    public static Object global(String appId, String name) {
        LuaState L = lua(appId);
        L.lock();
        try {
            L.getGlobal(name);
            Object value = L.toObject(-1);
            L.pop(1);
            return value;
        } finally {
            L.unlock();
        }
    }

    /** Runs the main looper a few times, so that what other threads post to it runs too. */
    public static void idle() throws InterruptedException {
        // Five passes with a 5 ms sleep each give other threads about 25 ms to post work, and each
        // pass runs what they posted.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** What the bootstrap app's test pages have put in their "events" list; empty before any. */
    public static List<?> events() {
        Object events = global("Bootstrap", "events");
        // A missing or non-list global gives a new empty list that is not bound to Lua, so adding
        // to it changes nothing.
        return events instanceof List ? (List<?>) events : new ArrayList<Object>();
    }

    /** The launcher's page controller. */
    public static PageControllerImpl pageController(CAPActivity activity) throws Exception {
        Field field = CAPActivity.class.getDeclaredField("pageController");
        field.setAccessible(true);
        return (PageControllerImpl) field.get(activity);
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static boolean waitFor(Condition condition) throws InterruptedException {
        // The looper runs before each check, so work that is already posted counts at the first
        // check; with 10 ms sleeps there are at most about a thousand checks before false.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** A state to wait for. */
    public interface Condition {
        /**
         * Called on the test thread, after each run of the main looper.
         */
        boolean holds();
    }

    /** Runs the main looper until a view shows the text; null when none does in 20 seconds. */
    public static TextView waitForText(final Activity activity, final String text)
            throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Searches only the activity's own window from its decor view; dialogs and pop-ups
            // have windows of their own and are not searched.
            TextView found = find(activity.getWindow().getDecorView(), text);
            if (found != null) {
                return found;
            }
            Thread.sleep(10);
        }
        return null;
    }

    public static TextView find(View view, final String text) {
        // Matches the whole text exactly, case included: "Welcome" does not match "Welcome!" or
        // "welcome". The cast holds because only a TextView can match.
        return (TextView) find(view, (View v) -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** The first view of the tree, the view itself included, that matches; null when none does. */
    public static View find(View view, Predicate<View> match) {
        // Depth first: a parent is tested before its children, and children in index order, so the
        // first match in that order wins.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints the view tree: class, frame, visibility and text. */
    public static void dump(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Left and top are relative to the parent; vis is the raw constant: 0 for VISIBLE, 4 for
        // INVISIBLE and 8 for GONE.
        System.out.println(indent + view.getClass().getSimpleName() + " [" + view.getLeft() + "," + view.getTop()
                + " " + view.getWidth() + "x" + view.getHeight() + "] vis=" + view.getVisibility() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level adds two spaces of indent.
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
