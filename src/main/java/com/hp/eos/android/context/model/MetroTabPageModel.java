package com.hp.eos.android.context.model;

import com.hp.eos.android.model.ViewModel;

/**
 * A "metrotab" page: a container, a header and the look of its tab controls.
 */
public class MetroTabPageModel {
    private ViewModel containerModel;
    private ViewModel header;
    private final Controls controls = new Controls();

    public void setContainerModel(ViewModel containerModel) {
        this.containerModel = containerModel;
    }

    public void setHeader(ViewModel header) {
        this.header = header;
    }

    public Controls getControls() {
        return controls;
    }

    /** The tab controls' height, margin and fonts. */
    public static class Controls {
        private int height;
        private int marginLeft;
        private String activeFontColor;
        private float activeFontSize;
        private String inactiveFontColor;
        private float inactiveFontSize;

        public void setHeight(int height) {
            this.height = height;
        }

        public void setMarginLeft(int marginLeft) {
            this.marginLeft = marginLeft;
        }

        public void setActiveFontColor(String activeFontColor) {
            this.activeFontColor = activeFontColor;
        }

        public void setActiveFontSize(float activeFontSize) {
            this.activeFontSize = activeFontSize;
        }

        public void setInactiveFontColor(String inactiveFontColor) {
            this.inactiveFontColor = inactiveFontColor;
        }

        public void setInactiveFontSize(float inactiveFontSize) {
            this.inactiveFontSize = inactiveFontSize;
        }
    }
}
