/*
 * Holds a scroll view's settings, starting from vertical scrolling with deceleration on. After the
 * parent merge, mergeFromModelData overwrites each field only when its key is present.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

/**
 * A "scrollview": direction ("vertical" or "horizontal"), scrollmodel ("hvmodel" scrolls both
 * ways), deceleration, and pull-to-refresh (dragDownMinMovement 0 turns it off).
 */
public class ScrollViewModel extends ViewModel {
    public String direction = "vertical";
    public String scrollmodel;
    public boolean decelerationEnabled = true;
    public float dragDownMinMovement;
    /**
     * The drag-down layout and both callbacks are kept as raw objects, in whatever form the
     * description gives them.
     */
    public Object dragDownLayout;
    public Object onDragDownStateChanged;
    public Object onDragDownAction;

    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        if (data.has("direction")) {
            direction = data.getString("direction");
        }
        if (data.has("scrollmodel")) {
            scrollmodel = data.getString("scrollmodel");
        }
        if (data.has("decelerationEnabled")) {
            // A present but unreadable value still overwrites the true default; in MapModelData a
            // number 1 gives false.
            decelerationEnabled = data.getBoolean("decelerationEnabled");
        }
        if (data.has("dragDownMinMovement")) {
            // In MapModelData a value that is not a number gives NaN here, because getFloat
            // without a default falls back to NaN.
            dragDownMinMovement = data.getFloat("dragDownMinMovement");
        }
        if (data.has("dragDownLayout")) {
            dragDownLayout = data.getObject("dragDownLayout");
        }
        if (data.has("onDragDownStateChanged")) {
            onDragDownStateChanged = data.getObject("onDragDownStateChanged");
        }
        if (data.has("onDragDownAction")) {
            onDragDownAction = data.getObject("onDragDownAction");
        }
    }

    public String getDirection() {
        return direction;
    }

    public String getScrollmodel() {
        return scrollmodel;
    }

    public boolean getDecelerationEnabled() {
        return decelerationEnabled;
    }

    public void setDecelerationEnabled(boolean decelerationEnabled) {
        this.decelerationEnabled = decelerationEnabled;
    }
}
