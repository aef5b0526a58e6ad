/*
 * Uses an ObservableScrollView as the pulled content of PullToRefreshBase and lets a pull start
 * only when that view is scrolled to its very top.
 */
package com.hp.eos.view.refreshable;

import android.content.Context;
import android.widget.ScrollView;

/**
 * A vertical scroll view that can be pulled down to refresh.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {
    public PullToRefreshScrollView(Context context, PullInfoBase info) {
        super(context, info);
    }

    /** The scroll view inside. */
    public static class ObservableScrollView extends ScrollView {
        public ObservableScrollView(Context context) {
            super(context);
        }
    }

    @Override
    protected ScrollView createRefreshableView(Context context) {
        return new ObservableScrollView(context);
    }

    @Override
    protected boolean isReadyForPull() {
        // A scrollY of 0 means the top of the content is shown.
        return getRefreshableView().getScrollY() == 0;
    }
}
