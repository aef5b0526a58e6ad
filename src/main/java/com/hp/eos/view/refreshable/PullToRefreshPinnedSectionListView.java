/*
 * Uses a PinnedHeaderListView as the pulled content. The list sits in a frame with an overlay
 * frame on top, and the list is given that overlay for its pinned section header. A pull is
 * allowed only when the list shows its first row at the top.
 */
package com.hp.eos.view.refreshable;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.hp.eos.android.view.PinnedHeaderListView;

/**
 * A list with pinned section headers that can be pulled down to refresh.
 */
public class PullToRefreshPinnedSectionListView extends PullToRefreshBase<ListView> {
    public PullToRefreshPinnedSectionListView(Context context, PullInfoBase info) {
        super(context, info);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        return new PinnedHeaderListView(context);
    }

    /** The list, with the section header it pins laid over its top. */
    @Override
    protected View wrap(ListView list) {
        // The list fills the frame; the overlay, added second, draws above it at its own content
        // height.
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout pinned = new FrameLayout(getContext());
        frame.addView(pinned, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        ((PinnedHeaderListView) list).setSectionHeaderContent(pinned);
        return frame;
    }

    @Override
    protected boolean isReadyForPull() {
        ListView list = getRefreshableView();
        // An empty list always counts as being at its top.
        if (list.getCount() == 0) {
            return true;
        }
        View first = list.getChildAt(0);
        // Ready when row 0 is the first shown and its top has not scrolled above the list's top
        // padding.
        return list.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= list.getPaddingTop());
    }
}
