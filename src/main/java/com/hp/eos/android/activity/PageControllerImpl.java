package com.hp.eos.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.fragment.NormalFragment;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each page of the app stack (ApplicationModelManager) as a fragment in the page
 * container: the top page's fragment is attached, the ones below it are detached.
 */
public class PageControllerImpl implements PageController {

    public static final String TAG = "PageControllerImpl";

    protected final FragmentManager fragmentManger;
    protected final GlobalSandbox globalSandbox;
    protected final int layoutId;
    protected final SizeManager pageContainerSize;
    protected String oldFragment_tag;

    /** The fragment tag of each page shown, bottom first. */
    private final List<String> tags = new ArrayList<String>();
    private int nextTag;
    private PageActivityIntentCallback intentCallback;

    public PageControllerImpl(FragmentManager f, GlobalSandbox global, int layoutId, SizeManager pageContainerSize) {
        this.fragmentManger = f;
        this.globalSandbox = global;
        this.layoutId = layoutId;
        this.pageContainerSize = pageContainerSize;
    }

    @Override
    public ApplicationModelManager getModelManager() {
        return ApplicationModelManager.getInstance();
    }

    @Override
    public int getLayoutID() {
        return layoutId;
    }

    @Override
    public SizeManager getPageContainerSize() {
        return pageContainerSize;
    }

    /**
     * A finishing action replaces what it names: the current app (switchApp, or every app with
     * switchAll) or the current page (switchPage). An app id other than the current app's starts
     * that app; otherwise the page goes on top of the current app.
     */
    @Override
    public void push(Action action) {
        ApplicationModelManager manager = getModelManager();
        ApplicationModel current = manager.currentApp();
        String appId = action.getApplicationId();
        String target = appId != null ? appId : current != null ? current.getId() : null;
        if (action.isFinish()) {
            if (action.isSwitchAll()) {
                popAll();
            } else if (appId == null) {
                popTop();
            } else if (current != null) {
                closeApp();
            }
            current = manager.currentApp();
        }
        PageModel pm = new PageModel(action.getPageId());
        pm.setAppContext(action.getAppContext());
        if (current != null && current.getId() != null && current.getId().equals(target)
                && !(action.isFinish() && appId != null)) {
            manager.pushPage(pm);
        } else {
            pm.setAppModel(new ApplicationModel(target));
            manager.pushApp(pm);
        }
        WidgetFactory.fillPageModel(pm, globalSandbox);
        show(pm);
    }

    private void show(PageModel pm) {
        String tag = pm.getAppModel().getId() + ":" + pm.getId() + "#" + (nextTag++);
        FragmentTransaction transaction = fragmentManger.beginTransaction();
        addFragment(tag, transaction);
        tags.add(tag);
        transaction.commitNowAllowingStateLoss();
    }

    /** Closes the top page; the app goes with its last page. */
    @Override
    public void pop() {
        if (tags.size() > 1) {
            popTop();
            attachTop();
        }
    }

    @Override
    public void pop(boolean toTop) {
        ApplicationModel app = getModelManager().currentApp();
        if (app == null) {
            return;
        }
        while (toTop && app.getPageModels().size() > 1) {
            popTop();
        }
        attachTop();
    }

    /** Closes the pages of the current app above the page the action names. */
    @Override
    public void popPage(Action action) {
        ApplicationModel app = getModelManager().currentApp();
        if (app == null || !containsPage(app, action.getPageId())) {
            return;
        }
        while (!action.getPageId().equals(app.getPageModels().peek().getId())) {
            popTop();
        }
        attachTop();
    }

    /** Closes the current app, unless it is the last one. */
    @Override
    public void popApp(Action action) {
        if (getModelManager().appCount() > 1) {
            closeApp();
            attachTop();
        }
    }

    /** Closes apps down to the one named "popToAppId", then starts the app the action names. */
    @Override
    public void popAndPushApp(Action action) {
        Object popTo = action.getAppContext().get("popToAppId");
        ApplicationModelManager manager = getModelManager();
        while (manager.appCount() > 1 && manager.currentApp() != null
                && !String.valueOf(popTo).equals(manager.currentApp().getId())) {
            closeApp();
        }
        push(action);
    }

    @Override
    public void popAll() {
        while (!tags.isEmpty()) {
            popTop();
        }
        getModelManager().clear();
    }

    private boolean containsPage(ApplicationModel app, String pageId) {
        for (PageModel pm : app.getPageModels()) {
            if (pageId != null && pageId.equals(pm.getId())) {
                return true;
            }
        }
        return false;
    }

    private void closeApp() {
        ApplicationModel app = getModelManager().currentApp();
        int pages = app.getPageModels().size();
        for (int i = 0; i < pages; i++) {
            popTop();
        }
    }

    /** Removes the top page's fragment and model; the app leaves the stack with its last page. */
    private void popTop() {
        if (tags.isEmpty()) {
            return;
        }
        String tag = tags.remove(tags.size() - 1);
        FragmentTransaction transaction = fragmentManger.beginTransaction();
        removeFragment(tag, transaction);
        transaction.commitNowAllowingStateLoss();
        ApplicationModelManager manager = getModelManager();
        manager.popPage();
        if (manager.currentApp() != null && manager.currentApp().getPageModels().isEmpty()) {
            manager.popApp();
        }
    }

    private void attachTop() {
        if (!tags.isEmpty()) {
            FragmentTransaction transaction = fragmentManger.beginTransaction();
            addFragment(tags.get(tags.size() - 1), transaction);
            transaction.commitNowAllowingStateLoss();
        }
    }

    /**
     * Shows the fragment of this tag, creating it for a new page, and detaches the one shown
     * before it.
     */
    public void addFragment(String fragmentTag, FragmentTransaction transaction) {
        NormalFragment fragment = (NormalFragment) fragmentManger.findFragmentByTag(fragmentTag);
        if (oldFragment_tag != null && !fragmentTag.equals(oldFragment_tag)) {
            NormalFragment oldF = (NormalFragment) fragmentManger.findFragmentByTag(oldFragment_tag);
            if (oldF != null && !oldF.isDetached()) {
                oldF.setBackend();
                transaction.detach(oldF);
            }
        }
        oldFragment_tag = fragmentTag;
        if (fragment != null) {
            if (fragment.isDetached()) {
                transaction.attach(fragment);
            }
        } else {
            transaction.add(layoutId, new NormalFragment(), fragmentTag);
        }
    }

    public void removeFragment(String fragmentTag, FragmentTransaction transaction) {
        NormalFragment fragment = (NormalFragment) fragmentManger.findFragmentByTag(fragmentTag);
        if (fragment != null) {
            if (fragmentTag.equals(oldFragment_tag)) {
                oldFragment_tag = null;
            }
            if (!fragment.isDetached()) {
                fragment.setBackend();
            }
            transaction.remove(fragment);
        }
    }

    /** The page shown on top, or null. */
    public PagePanel getTopPage() {
        NormalFragment fragment = (NormalFragment) fragmentManger.findFragmentByTag(oldFragment_tag);
        return fragment == null ? null : fragment.getPagePanel();
    }

    /** How many pages are open. */
    public int getPageCount() {
        return tags.size();
    }

    @Override
    public void reLoadRect() {
        NormalFragment fragment = (NormalFragment) fragmentManger.findFragmentByTag(oldFragment_tag);
        if (fragment != null && fragment.getPagePanel() != null) {
            fragment.getPagePanel().reLoadRect();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, PageActivityIntentCallback callback) {
        this.intentCallback = callback;
        Activity activity = CAPManager.getCurrentActivity();
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setPageActivityIntentCallback(PageActivityIntentCallback callback) {
        this.intentCallback = callback;
    }

    /** The Activity hands its results on here, to the callback of the last request. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PageActivityIntentCallback callback = intentCallback;
        intentCallback = null;
        if (callback != null) {
            callback.onResult(requestCode, resultCode, data);
        }
    }
}
