/*
 * Opens the Bootstrap app's widgets page under Robolectric and checks how its widgets lay out, how
 * they answer script calls, and how user events reach the page's scripts. Before each test, the
 * harness waits until the page's text shows and until onCreated has recorded "created", because
 * handlers are set off the main thread. Tests reach each view through the widget the page's
 * scripts know by id. They run Lua on the page with runLuaBufferDirect and read back globals in
 * _GA or the events list. idle drains the main looper, and waitFor covers work done on other
 * threads.
 */
package com.hp.eos.android.widget;

import static com.solrotor.tni.ui.activity.AppStart.events;
import static com.solrotor.tni.ui.activity.AppStart.global;
import static com.solrotor.tni.ui.activity.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.DelegateFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.solrotor.tni.ui.activity.AppStart;
import com.solrotor.tni.ui.activity.CAPActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Bootstrap app's "widgets" page, opened from its first page the way a script does.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsPageTest {
    private CAPActivity activity;
    private PageSandbox page;

    @Before
    public void openWidgetsPage() throws Exception {
        activity = AppStart.start();
        page = AppStart.openPage("widgets");
        assertNotNull(AppStart.waitForText(activity, "Widgets"));
        // onCreated runs on another thread and may still be setting handlers when the page shows
        assertTrue(AppStart.waitFor(() -> events().contains("created")));
    }

    /** The widget the page's scripts know by this id. */
    private AbstractUIWidget<?> widget(String id) {
        // pageObject looks the id up among the page's script objects. If the id names anything
        // other than a widget, the cast fails.
        return (AbstractUIWidget<?>) AppStart.pageObject(page, id);
    }

    private View view(String id) {
        // For widgets such as logo, picture, secret and name, innerView is a container whose first
        // child holds the actual image or text field.
        return widget(id).innerView();
    }

    @Test
    public void everyWidgetShowsWithItsModelKeys() throws Exception {
        TextView heading = (TextView) view("heading");
        assertEquals(Color.parseColor("#202020"), heading.getCurrentTextColor());
        assertTrue(heading.getTextSize() > ((TextView) view("left")).getTextSize());
        assertEquals(android.view.Gravity.RIGHT, ((TextView) view("right")).getGravity() & android.view.Gravity.HORIZONTAL_GRAVITY_MASK);
        // hbox: two halves side by side, inside the vbox's padding of 10
        assertEquals(0, view("left").getLeft());
        // The right half starts at 150 and is 150 wide, so the row spans 300 pixels split evenly
        // between its two children.
        assertEquals(150, view("right").getLeft());
        assertEquals(150, view("right").getWidth());
        assertEquals("Press", ((TextView) view("press")).getText().toString());
        // At least 5 pixels must separate the button from the row above it.
        assertTrue(view("press").getTop() >= view("row").getBottom() + 5);
        // the image from a file of the app, and the LuaImage the script set
        assertNotNull(((ImageView) ((ViewGroup) view("logo")).getChildAt(0)).getDrawable());
        assertNotNull(((ImageView) ((ViewGroup) view("picture")).getChildAt(0)).getDrawable());
        assertTrue(((ToggleButton) view("toggle")).isChecked());
        EditText secret = (EditText) ((ViewGroup) view("secret")).getChildAt(0);
        // The secret field must carry both the text class and the password variation flags.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, secret.getInputType());
        assertEquals("Notes", ((EditText) view("notes")).getHint().toString());
        LinearLayout tools = (LinearLayout) view("tools");
        assertEquals("One", ((TextView) tools.getChildAt(0)).getText().toString());
        assertEquals("Two", ((TextView) tools.getChildAt(2)).getText().toString());
        assertTrue(view("spinner") instanceof ProgressBar);
        assertEquals(View.GONE, view("gone").getVisibility());
        // the vbox's auto height wraps its children, and the page scrolls nothing away
        assertTrue(view("column").getHeight() >= view("spinner").getBottom());
    }

    @Test
    public void scriptSetsAndReadsPropertiesAndCallsMethods() throws Exception {
        // getRect returns x, y, width, height and a trailing flag. suspendLayout holds back the
        // new left margin until resumeLayout, which animates over 0.05 seconds and then calls the
        // function.
        page.runLuaBufferDirect("heading.text = 'Changed'\n"
                + "heading:setStyle{ color = '#FF0000' }\n"
                + "_GA.readBack = heading.text\n"
                + "_GA.rect = { heading:getRect() }\n"
                + "_GA.snapshot = heading:getSnapshot().width\n"
                + "heading:suspendLayout()\n"
                + "heading.marginLeft = 40\n"
                + "heading:resumeLayout(0.05, function() _GA.animated = true end)", null);

        assertNotNull(AppStart.waitForText(activity, "Changed"));
        assertEquals(Color.RED, ((TextView) view("heading")).getCurrentTextColor());
        assertEquals("Changed", global("Bootstrap", "readBack"));
        // The heading sits at 10, 10 inside the vbox padding and is 300 wide and 30 high.
        assertEquals(Arrays.asList(10.0, 10.0, 300.0, 30.0, true), global("Bootstrap", "rect"));
        assertEquals(300.0, global("Bootstrap", "snapshot"));
        assertTrue(AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return Boolean.TRUE.equals(global("Bootstrap", "animated"));
            }
        }));
        page.runLuaBufferDirect("_GA.moved = { heading:getRect() }", null);
        // Once the animation ends, x is the padding of 10 plus the margin of 40, giving 50 in the
        // script's rect and on the view alike.
        assertEquals(50.0, ((List<?>) global("Bootstrap", "moved")).get(0));
        assertEquals(50f, view("heading").getX(), 0.5f);

        // setData changes the toggle from the script, and idle lets that change reach the view on
        // the main thread.
        page.runLuaBufferDirect("toggle:setData{ checked = false }", null);
        idle();
        assertFalse(((ToggleButton) view("toggle")).isChecked());
    }

    @Test
    public void delegateRunsUIThreadMethodsOnTheMainThread() throws Exception {
        // DelegateFactory wraps the widget so that its UI-thread methods are posted to the main
        // looper instead of running on the calling thread.
        final ImageWidgetDelegate delegate = (ImageWidgetDelegate) DelegateFactory.create(widget("logo"));
        Thread background = new Thread() {
            @Override
            public void run() {
                delegate.setScale("fill");
            }
        };
        background.start();
        // join makes sure the background call has been queued before the looper's state is
        // checked.
        background.join();

        // not run on the calling thread: it waits for the main looper, which runs on this thread
        assertEquals(null, delegate.getScale());
        idle();
        assertEquals("fill", delegate.getScale());

        // a delegate with no interface of its own is still one
        Delegate plain = new Delegate() {
            public void release() {
            }

            public Object getTarget() {
                return null;
            }
        };
        // Wrapping a bare Delegate still yields a delegate whose target is the object passed in.
        assertEquals(plain, DelegateFactory.create(plain).getTarget());
    }

    @Test
    public void eventsReachTheScript() throws Exception {
        // The handler is set on the page, and idle lets it take effect before any touch is sent to
        // logo.
        page.runLuaBufferDirect("logo.ontouchdown = function() record('logo down') end", null);
        idle();
        View press = view("press");
        press.performClick();
        press.performClick(); // within the page's DoubleClickTime of 300 ms: dropped
        long now = SystemClock.uptimeMillis();
        press.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        press.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_CANCEL, 5, 5, 0));

        view("toggle").performClick();

        EditText name = (EditText) ((ViewGroup) view("name")).getChildAt(0);
        name.requestFocus();
        // Ten digits go in one at a time, but the field keeps only the first eight, as both the
        // typed event and the final text show.
        for (char c : "0123456789".toCharArray()) {
            name.getText().insert(name.getSelectionStart(), String.valueOf(c));
        }
        // Releasing Enter, then moving focus to notes, is expected to give the done and blur
        // events.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        view("notes").requestFocus();

        View heading = view("heading");
        // A down, move and up sequence on the heading should reach the script as touch down, touch
        // move and touch up.
        heading.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        heading.dispatchTouchEvent(MotionEvent.obtain(now, now + 5, MotionEvent.ACTION_MOVE, 6, 6, 0));
        heading.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 6, 6, 0));
        view("logo").dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));

        ((LinearLayout) view("tools")).getChildAt(0).performClick();

        // some events reach the script from other threads, so they are waited for all together
        final List<String> expected = Arrays.asList("down", "up", "toggled:false", "focus",
                "typed:01234567", "done", "blur", "touch down", "touch move", "touch up", "logo down",
                "tool1");
        // The wait's result is not asserted. The containsAll check below fails instead, and its
        // message prints the whole event list.
        AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return events().containsAll(expected);
            }
        });
        List<?> events = events();
        assertEquals(1, java.util.Collections.frequency(events, "pressed"));
        assertTrue(events.toString(), events.containsAll(expected));
        assertEquals("01234567", name.getText().toString());
    }

    @Test
    public void toolbarTakesAndLosesItemsFromTheScript() throws Exception {
        // Index 0 is removed last, so every item added before it moves down by one. The position
        // checks below count after that shift.
        page.runLuaBufferDirect("tools:addChild{ qName = 'button', label = 'Three', onclick = 'tool(3)' }\n"
                + "tools:addChild{ qName = 'button', label = 'Four' }\n"
                + "tools:update_index('{\"qName\": \"button\", \"label\": \"Five\"}', 4)\n"
                + "tools:removeChildAt(0)", null);
        idle();

        LinearLayout tools = (LinearLayout) view("tools");
        assertEquals(4, tools.getChildCount());
        assertEquals("Three", ((TextView) tools.getChildAt(2)).getText().toString());
        assertEquals("Five", ((TextView) tools.getChildAt(3)).getText().toString());
        // Three's onclick string is tool(3), which is expected to record tool3.
        tools.getChildAt(2).performClick();
        assertTrue(AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return events().contains("tool3");
            }
        }));
    }
}
