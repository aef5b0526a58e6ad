package com.hp.eos.android.context.model;

import java.util.Stack;

/**
 * An app on the app stack, with the stack of its pages.
 */
public class ApplicationModel {
    private String id;
    private final Stack<PageModel> pageModels = new Stack<PageModel>();

    public ApplicationModel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Stack<PageModel> getPageModels() {
        return pageModels;
    }
}
