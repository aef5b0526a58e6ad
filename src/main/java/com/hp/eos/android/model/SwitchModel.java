/*
 * Holds a switch's state and two images, merged from a description after the parent's keys.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

/**
 * A "switch": checked or not, with an image for each state.
 */
public class SwitchModel extends UIModel {
    public boolean checked;
    public Object imageOn;
    public Object imageOff;

    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        if (data.has("checked")) {
            // Only a present key changes the state, so merging a description without "checked"
            // keeps the current state.
            checked = data.getBoolean("checked");
        }
        if (data.has("imageOn")) {
            // The images are kept as Object, like ImageModel's src, so any form the description
            // gives passes through.
            imageOn = data.getObject("imageOn");
        }
        if (data.has("imageOff")) {
            imageOff = data.getObject("imageOff");
        }
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Object getImageOn() {
        return imageOn;
    }

    public void setImageOn(Object imageOn) {
        this.imageOn = imageOn;
    }

    public Object getImageOff() {
        return imageOff;
    }

    public void setImageOff(Object imageOff) {
        this.imageOff = imageOff;
    }
}
