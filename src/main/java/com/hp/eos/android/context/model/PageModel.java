package com.hp.eos.android.context.model;

import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.model.ScriptModel;
import com.hp.eos.android.model.ViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A page as its description gives it (WidgetFactory.fillPageModel): metadata, scripts, layout
 * and tabs, and the context it was opened with.
 */
public class PageModel {
    private String id;
    private ApplicationModel appModel;
    private AppContext appContext;
    private ViewModel layout;
    private final Map<String, String> metadatas = new HashMap<String, String>();
    private final List<ScriptModel> scripts = new ArrayList<ScriptModel>();
    private final List<TabPageItemModel> tabs = new ArrayList<TabPageItemModel>();
    private boolean tab;
    private int selectedTab;
    private MetroTabPageModel metroTabPageModel;

    public PageModel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ApplicationModel getAppModel() {
        return appModel;
    }

    public void setAppModel(ApplicationModel appModel) {
        this.appModel = appModel;
    }

    public AppContext getAppContext() {
        return appContext;
    }

    public void setAppContext(AppContext appContext) {
        this.appContext = appContext;
    }

    public ViewModel getLayout() {
        return layout;
    }

    public void setLayout(ViewModel layout) {
        this.layout = layout;
    }

    public Map<String, String> getMetadatas() {
        return metadatas;
    }

    public List<ScriptModel> getScripts() {
        return scripts;
    }

    public List<TabPageItemModel> getTabs() {
        return tabs;
    }

    public void setTab(boolean tab) {
        this.tab = tab;
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    public void setMetroTabPageModel(MetroTabPageModel metroTabPageModel) {
        this.metroTabPageModel = metroTabPageModel;
    }
}
