/*
 * Has one callback per kind of scrolling view (list, recycler and scroll view), each carrying the
 * tab's pagePosition. adjustScroll passes a scroll height and a header height to a holder.
 */
package com.hp.eos.android.widget;

import android.view.View;

/**
 * A scrolling view of a tab page, told of the others' scrolling so that they stay in step.
 */
public interface ScrollTabHolder {
    void setScrollTabHolder(ScrollTabHolder scrollTabHolder, int pagePosition);

    void adjustScroll(int scrollHeight, int headerHeight);

    void onListViewScroll(View view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition);

    void onRecyclerViewScroll(View view, int dx, int dy, int scrollY, int pagePosition);

    void onScrollViewScroll(View view, int l, int t, int oldl, int oldt, int pagePosition);
}
