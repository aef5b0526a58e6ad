package com.hp.eos.view.refreshable;

import android.content.Context;
import android.view.View;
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

    @Override
    protected boolean isReadyForPull() {
        ListView list = getRefreshableView();
        if (list.getCount() == 0) {
            return true;
        }
        View first = list.getChildAt(0);
        return list.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= list.getPaddingTop());
    }
}
