/*
 * Device facade for Lua and the container: app, phone, tab and view sizes, status and navigation
 * bar style, color and visibility, network state, calls, SMS and mail.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.StatusBarModel;

/**
 * The device: window sizes, status and navigation bars, network and mail.
 */
public interface DeviceService {
    boolean isWLAN();

    ESize getAppWindowSize();

    /**
     * The two flags let a caller ask for the app window size as it is with the status bar hidden
     * or transparent.
     */
    ESize getAppWindowSize(boolean statusHidden, boolean statusbarTransparent);

    ESize getPhoneWindowSize();

    ESize getTabSize();

    ESize getViewSize();

    void sendEmail(Object options);

    void setStatusBarBackgroundColor(int color);

    void setStatusBarStyle(String style);

    String getStatusBarStyle();

    /**
     * Sets a status bar model together with the listener whose onChange is told of it.
     */
    void setStatusBarModel(StatusBarModel model, OnStatusBarChangeListener listener);

    void resumeStatusBarModel();

    void setStatusBarModelListener(OnStatusBarChangeListener listener);

    void setStatusbarHidden(boolean isHidden);

    void setNavigationBarHidden(boolean isHidden);

    boolean getNavigationBarHidden();

    boolean getStatusbarHidden();

    void phonecall(String numbers);

    void phonesms(Object options);

    /** Told when the status bar model changes. */
    interface OnStatusBarChangeListener {
        /**
         * Receives the status bar model in force after the change.
         */
        void onChange(StatusBarModel model);
    }
}
