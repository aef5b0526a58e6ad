package com.hp.eos.android.context.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of a tab page and the app it shows.
 */
public class TabPageItemModel {
    private String label;
    private String image;
    private String onclick;
    private String name;
    private String badge;
    private final List<ApplicationModel> appModels = new ArrayList<ApplicationModel>();

    public void setLabel(String label) {
        this.label = label;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setOnclick(String onclick) {
        this.onclick = onclick;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public List<ApplicationModel> getAppModels() {
        return appModels;
    }
}
