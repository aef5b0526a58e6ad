/*
 * Wraps an indeterminate ProgressBar as a widget. onCreateView builds it after the base class's
 * setup, and innerView hands it to the parent layout.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.hp.eos.android.model.BusyModel;
import com.hp.eos.android.sandbox.PageSandbox;

/**
 * A "busy": a spinning progress indicator.
 */
public class BusyWidget extends AbstractUIWidget<BusyModel> {
    private ProgressBar progressBar;

    public BusyWidget(BusyModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context) {
        super.onCreateView(context);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
    }

    @Override
    public View innerView() {
        // Null until onCreateView has run, so the view must be created before this is called.
        return progressBar;
    }
}
