/*
 * Adds scrolling by section title, by position or by group and row, a reload of one group and row,
 * and closing the pull-down header (marked UIThread). setDataProvider(Object) overloads the Map
 * version inherited from AbstractWidgetDelegate.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.UIThread;

/**
 * What Lua may call on a list.
 */
public interface ListWidgetDelegate extends AbstractWidgetDelegate {
    void scrollToIndexByTitle(String key, boolean animated);

    void scrollToPosition(int position);

    void setDataProvider(Object data);

    void reload(Integer group, Integer row);

    void scrollTo(int idx, int row, boolean move);

    void scrollTo(int idx, int row);

    void scrollTo(int idx);

    @UIThread
    void closeDragDown();
}
