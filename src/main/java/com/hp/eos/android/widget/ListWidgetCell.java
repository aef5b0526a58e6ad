/*
 * Holds one widget and adds that widget's view as its own child when setWidget is given a widget
 * whose view is free to attach.
 */
package com.hp.eos.android.widget;

import android.content.Context;

import com.hp.eos.android.view.EOSLayout;

/**
 * A row of a list (or a pull-to-refresh header): a layout holding the widget built from the row's
 * template. Cells are reused by their identifier, the template they were built from.
 */
public class ListWidgetCell extends EOSLayout {
    public String identifier;
    private AbstractUIWidget widget;

    public ListWidgetCell(Context context) {
        super(context);
    }

    public AbstractUIWidget getWidget() {
        return widget;
    }

    public void setWidget(AbstractUIWidget widget) {
        this.widget = widget;
        // Skips a widget whose view is not created yet, is this cell itself, or still has a
        // parent. In that last case the view is not moved, so the caller must detach it first.
        if (widget != null && widget.innerView() != null && widget.innerView() != this
                && widget.innerView().getParent() == null) {
            addView(widget.innerView());
        }
    }
}
