package com.hp.eos.android.activity;

import android.content.Intent;

import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.context.model.ApplicationModelManager;

/**
 * The stack of apps and pages shown in the page container.
 */
public interface PageController {
    /** Shows the page an action names: a new app, a page of the current app, or a switch. */
    void push(Action action);

    /** Closes the top page; the app goes with its last page. */
    void pop();

    /** With toTop, closes the pages of the current app above its first one. */
    void pop(boolean toTop);

    void popPage(Action action);

    void popApp(Action action);

    void popAndPushApp(Action action);

    void popAll();

    void reLoadRect();

    int getLayoutID();

    SizeManager getPageContainerSize();

    ApplicationModelManager getModelManager();

    void startActivityForResult(Intent intent, int requestCode, PageActivityIntentCallback callback);

    void setPageActivityIntentCallback(PageActivityIntentCallback callback);

    /** Handed an Activity's result. */
    interface PageActivityIntentCallback {
        void onResult(int requestCode, int resultCode, Intent data);
    }
}
