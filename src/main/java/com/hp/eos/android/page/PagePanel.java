/*
 * Describes what the controller needs from a page: its Android view and activity, its sandbox and
 * model, and its title. It also covers size updates and the lifecycle calls that move the page
 * between front, back and destroyed. The back-navigation methods return a boolean to the caller.
 */
package com.hp.eos.android.page;

import android.app.Activity;
import android.view.View;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.sandbox.PageSandbox;

/**
 * A page shown by the page controller: its view, its sandbox and its lifecycle.
 */
public interface PagePanel {
    void setContentSize(ESize value);

    void onCreated();

    void onConfigurationChanged();

    void reLoadRect();

    void onFront();

    void onBackend();

    void onDestroy();

    View getView();

    void setActivity(Activity activity);

    void setMain(boolean main);

    PageSandbox getPageSandbox();

    void setContext(AppContext context);

    String getTitle();

    void setTitle(String title);

    boolean interceptNavBack();

    boolean onNavBack();

    void onIdle();

    PageModel getModel();

    Activity getActivity();
}
