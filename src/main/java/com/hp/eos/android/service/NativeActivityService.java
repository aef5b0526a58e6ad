/*
 * Opens native screens from Lua. Activities are registered by name and pushed for a page with a
 * param. Widgets can be shown as a modal with a callback, closed with dismissModal, or shown as a
 * view without one.
 */
package com.hp.eos.android.service;

import android.app.Activity;

import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.ViewWidget;

/**
 * Native activities, modals and inline views opened from Lua.
 */
public interface NativeActivityService {
    /**
     * The name given here is the one a later pushActivity uses to pick the activity class.
     */
    void regist(String name, Class<? extends Activity> clazz);

    void pushActivity(PageSandbox pageSandbox, String name, Object param);

    /**
     * disableBack and orientation shape the modal; callBack is an untyped object passed through
     * from the caller.
     */
    void presentModal(ViewWidget<ViewModel> widget, boolean disableBack, int orientation, Object callBack);

    void presentModal(ViewWidget<ViewModel> widget, boolean disableBack, boolean autoDestory, int orientation,
            Object callBack);

    void dismissModal();

    /**
     * Unlike presentModal, the view forms take no callback.
     */
    void presentView(ViewWidget<ViewModel> widget, boolean disableBack, int orientation);

    void presentView(ViewWidget<ViewModel> widget, boolean disableBack, boolean autoDestory, int orientation);
}
