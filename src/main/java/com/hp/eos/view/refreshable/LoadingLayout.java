/*
 * An empty frame that PullToRefreshBase puts above its content and resizes during a pull; the
 * PullInfoBase widget places its header layout in it.
 */
package com.hp.eos.view.refreshable;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The header above a pull-to-refresh view, holding the widget's "drag down" layout.
 */
public class LoadingLayout extends FrameLayout {
    public LoadingLayout(Context context) {
        super(context);
    }
}
