/*
 * Shows busy spinners, progress and alerts inside a root view. initDialogService hands it that
 * root view and a size manager. createProgressMonitor lets long tasks report into the same
 * service.
 */
package com.hp.eos.android.service.dialog;

import android.view.ViewGroup;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.view.ProgressMonitor;

/**
 * Busy indicators, progress and alerts over the pages.
 */
public interface DialogService {
    void initDialogService(ViewGroup rootView, SizeManager eSize);

    boolean isShowing();

    /**
     * startBusy and stopBusy bracket one busy indicator; stopAllBusy clears every one still open.
     */
    void startBusy(String y, String messageStr);

    void stopBusy();

    void alert(String title, String message, String ok);

    /**
     * alertAsync is the variant of alert that does not wait for the user.
     */
    void alertAsync(String title, String message, String ok);

    void setProgress(float progress);

    ProgressMonitor createProgressMonitor();

    void stopAllBusy();
}
