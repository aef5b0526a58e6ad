/*
 * Drives a ProgressDialog from a task's step counts. init stores the total and attaches the dialog
 * to the root view, perform adds steps, and done or cancel detach it. The counts are kept on the
 * calling thread, while every view change is posted through CAPManager.runOnUiThread. init must
 * run before perform, or the percentage has no total to divide by.
 */
package com.hp.eos.android.view;

import android.view.ViewGroup;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.service.dialog.ProgressDialog;

/**
 * Shows a task's progress in percent in a progress dialog over the root view.
 */
public class StandardProgressMonitor implements ProgressMonitor {
    private final ViewGroup rootView;
    private final ProgressDialog dialog;
    private long total;
    private long completed;

    public StandardProgressMonitor(ViewGroup rootView, ProgressDialog dialog) {
        this.rootView = rootView;
        this.dialog = dialog;
    }

    @Override
    public void init(long maxValue) {
        init(maxValue, 0);
    }

    @Override
    public void init(long total, long completed) {
        this.total = total;
        this.completed = completed;
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog always runs from 0 to 100, because show turns the counts into a
                // percent instead of passing them raw.
                dialog.setMax(100);
                // Calling init again on the same monitor would otherwise add a view that already
                // has a parent, which Android rejects.
                if (dialog.getParent() == null) {
                    rootView.addView(dialog);
                }
            }
        });
        show();
    }

    @Override
    public long perform(long step) {
        completed += step;
        show();
        return completed;
    }

    private void show() {
        // Computed before posting, so the Runnable shows a fixed value. completed is clamped to
        // total, and a total of 0 or less gives 0. For a total of 200, 50 gives 25 and 300 gives
        // 100.
        final int percent = total > 0 ? (int) (Math.min(completed, total) * 100 / total) : 0;
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.setProgress(percent);
            }
        });
    }

    @Override
    public void done() {
        close();
    }

    @Override
    public void cancel() {
        close();
    }

    private void close() {
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rootView.removeView(dialog);
            }
        });
    }
}
