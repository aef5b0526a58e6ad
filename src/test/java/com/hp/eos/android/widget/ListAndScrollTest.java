/*
 * Opens Bootstrap's "list" and "scroll" pages through AppStart and drives their SectionListWidget
 * and ScrollViewWidget with touch events and script calls. The tests check the view tree and the
 * event log that the page scripts fill, read through events. Every test calls open, which restarts
 * the app before opening its page. idle runs after each action so that UI work posted to the main
 * looper lands before the asserts. waitFor polls wherever script callbacks arrive from other
 * threads.
 */
package com.hp.eos.android.widget;

import static com.solrotor.tni.ui.activity.AppStart.events;
import static com.solrotor.tni.ui.activity.AppStart.global;
import static com.solrotor.tni.ui.activity.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.view.refreshable.PullToRefreshBase;
import com.solrotor.tni.ui.activity.AppStart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Bootstrap app's "list" and "scroll" pages, opened the way a script opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ListAndScrollTest {
    private PageSandbox page;

    /**
     * start must come before openPage. idle then lets the page's posted layout finish before
     * widgets are read.
     */
    private void open(final String pageId) throws Exception {
        AppStart.start();
        page = AppStart.openPage(pageId);
        idle();
    }

    /**
     * Returns the object the page scripts know by this id.
     */
    private Object widget(String id) {
        return AppStart.pageObject(page, id);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    /**
     * Walks depth-first in child order and collects only TextViews, including subclasses such as
     * buttons. Other leaf views add nothing.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Drags the view down by distance pixels from its top, and lets go. */
    private static void pull(View view, int distance) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 5 + distance / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 5 + distance, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 5 + distance, 0));
    }

    @Test
    public void listShowsSectionsFromTheScriptWithThePinnedHeader() throws Exception {
        open("list");
        SectionListWidget list = (SectionListWidget) widget("people");

        // Section titles appear between their rows: A, Ann, Arno, B, Bea, C, Cy. Only the first
        // seven are compared because more rows may follow.
        assertEquals(Arrays.asList("A", "Ann", "Arno", "B", "Bea", "C", "Cy"), texts(list.listView).subList(0, 7));
        // The pinned header repeats the title of the first visible section.
        assertEquals(Arrays.asList("A"), texts(list.listView.getSectionHeaderContent()));
        assertEquals(20, list.listView.getChildAt(0).getHeight());

        // Lowercase 'c' still finds section C, whose title is adapter position 5 (A 0, Ann 1, Arno
        // 2, B 3, Bea 4). The check falls back to the first visible position when no item is
        // selected.
        page.runLuaBufferDirect("people:scrollToIndexByTitle('c', false)", null);
        idle();
        assertEquals(5, list.listView.getSelectedItemPosition() >= 0 ? list.listView.getSelectedItemPosition()
                : list.listView.getFirstVisiblePosition());

        // a row whose group is no string goes to the default section
        page.runLuaBufferDirect("people:setDataProvider{ items = { { group = 1, name = 'One' } } }", null);
        idle();
        assertTrue(texts(list.listView).contains("One"));
    }

    @Test
    public void listTakesItsRowsFromCallbacks() throws Exception {
        open("list");
        SectionListWidget numbers = (SectionListWidget) widget("numbers");

        // Rows come from the page's callbacks rather than a data table. The differing heights show
        // that the height callback is asked row by row.
        assertEquals(Arrays.asList("1", "2", "3"), texts(numbers.listView));
        assertEquals(30, numbers.listView.getChildAt(1).getHeight());
        assertEquals(50, numbers.listView.getChildAt(3).getHeight());
    }

    @Test
    public void draggedRowMovesAcrossSections() throws Exception {
        open("list");
        SectionListWidget list = (SectionListWidget) widget("people");
        View ann = list.listView.getChildAt(1);
        View bea = list.listView.getChildAt(4);

        // A long click on Ann (position 1) starts the drag, and lifting over Bea's top drops it
        // there. Ann is row 0 of section 0 and Bea is row 0 of section 1, which gives the logged
        // move "0:0>1:0".
        list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, ann, 1, 0);
        long t = SystemClock.uptimeMillis();
        list.listView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, bea.getTop() + 5, 0));

        assertTrue(events().toString(), events().contains("move 0:0>1:0"));
    }

    @Test
    public void pullPastTheThresholdRefreshesTheList() throws Exception {
        open("list");
        SectionListWidget list = (SectionListWidget) widget("people");
        PullToRefreshBase<?> pullView = list.getRefreshView();

        pull(pullView, 60); // 30 after friction: below 40
        idle();
        // Below the threshold nothing reaches the script at all, not even a pull event.
        assertEquals(Arrays.asList(), events());

        // 100 pixels become 50 after the same halving, which is past 40.
        pull(pullView, 100);
        // The refresh callback arrives off this thread, so the test polls instead of asserting
        // straight after idle.
        assertTrue(AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return events().contains("refresh");
            }
        }));
        // The order matters: "pull true" is logged before "refresh".
        assertEquals(Arrays.asList("pull true", "refresh"), events());
        // the header stays open while the list refreshes
        View header = pullView.getChildAt(0);
        assertTrue(header.getLayoutParams().height > 0);

        // closeDragDown ends the refresh and collapses the header back to height 0.
        page.runLuaBufferDirect("people:closeDragDown()", null);
        idle();
        assertEquals(0, header.getLayoutParams().height);
    }

    @Test
    public void scrollViewsMoveAndReport() throws Exception {
        open("scroll");
        ScrollViewWidget pane = (ScrollViewWidget) widget("pane");
        ScrollViewWidget strip = (ScrollViewWidget) widget("strip");

        // The vertical offset of 300 applies at once, unlike the horizontal one.
        page.runLuaBufferDirect("pane:setContentOffset(0, 300)\nstrip:setContentOffset(150, 0)", null);
        idle();
        // the horizontal offset scrolls smoothly, a step each drawn frame; Robolectric draws none
        for (int i = 0; i < 30; i++) {
            // Thirty 20 ms steps give the scroller 600 ms of looper time. Each step is followed by
            // computeScroll to advance it, as a drawn frame would.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            strip.innerView().computeScroll();
        }

        // pane's inner view is a pull-to-refresh wrapper, and the ScrollView that actually scrolls
        // sits inside it.
        ScrollView vertical = (ScrollView) ((PullToRefreshBase<?>) pane.innerView()).getRefreshableView();
        assertEquals(300, vertical.getScrollY());
        assertEquals(150, ((HorizontalScrollView) strip.innerView()).getScrollX());
        // The strip reports its final x of 150 to the script.
        assertTrue(events().toString(), events().contains("strip 150"));
    }

    @Test
    public void pullPastTheThresholdRefreshesTheScrollView() throws Exception {
        open("scroll");
        ScrollViewWidget pane = (ScrollViewWidget) widget("pane");

        // The scroll view uses the same pull threshold as the list, so 100 pixels is enough to
        // refresh it.
        pull(pane.innerView(), 100);

        assertTrue(AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return events().contains("refresh");
            }
        }));
        assertEquals(Arrays.asList("pull true", "refresh"), events());
    }
}
