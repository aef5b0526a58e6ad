/*
 * Lets the user move a row of the list to another place. A long press on a row below the headers
 * stores its position in dragFrom. While dragFrom is set, onTouchEvent swallows move events. On
 * release it finds the row under the finger and asks the adapter to move the row there. The
 * adapter must implement DropListener, which is looked up through any header wrapper on each use;
 * otherwise long presses are ignored. Positions handed to the adapter have the header count
 * subtracted.
 */
package com.hp.eos.view.draglist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to another place: a long press picks a row up, releasing it
 * over another row tells the adapter (a DropListener) to move it there.
 */
public class DragSortListView extends ListView {
    /**
     * Flat list position of the picked-up row, headers included, or INVALID_POSITION when no drag
     * is going on; set by the long-press listener and cleared by the next up or cancel event.
     */
    private int dragFrom = INVALID_POSITION;
    private boolean optionEnable;

    /** Moves the row at flat position from to flat position to. */
    public interface DropListener {
        void drop(int from, int to);
    }

    public DragSortListView(Context context) {
        super(context);
        init();
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed, so headers, and lists whose
                // adapter is not a DropListener, behave as a plain ListView.
                if (dropListener() == null || position < getHeaderViewsCount()) {
                    return false;
                }
                dragFrom = position;
                return true;
            }
        });
    }

    /** Whether rows show their options (their row_action). */
    public void setOptionEnable(boolean enable) {
        this.optionEnable = enable;
    }

    private DropListener dropListener() {
        ListAdapter adapter = getAdapter();
        // With header views the list wraps the adapter, so the DropListener is the wrapped
        // adapter.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof DropListener ? (DropListener) adapter : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom != INVALID_POSITION) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_UP) {
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                // Example: with 1 header, picking up flat position 3 and releasing over flat
                // position 5 gives drop(2, 4).
                int from = dragFrom - getHeaderViewsCount();
                // Cleared before the drop is delivered, so the gesture ends whatever the outcome.
                dragFrom = INVALID_POSITION;
                DropListener listener = dropListener();
                // Nothing moves when the finger is off every row or over the row it started on.
                if (to != INVALID_POSITION && listener != null && to - getHeaderViewsCount() != from) {
                    listener.drop(from, to - getHeaderViewsCount());
                }
                return true;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                dragFrom = INVALID_POSITION;
                return true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Move events are consumed so the list does not scroll while a row is held.
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }
}
