/*
 * Manages a toolbar's children: adding one, removing all or one by index, and update_index, which
 * takes a string and a position.
 */
package com.hp.eos.android.widget;

/**
 * What Lua may call on a toolbar.
 */
public interface ToolBarWidgetDelegate extends AbstractWidgetDelegate {
    void addChild(Object child);

    void removeAllChildren();

    void removeChildAt(int index);

    void update_index(String index_vlue, int position);
}
