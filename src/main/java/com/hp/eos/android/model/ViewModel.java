/*
 * Models a container widget that owns a list of child models. mergeFromModelData runs the base
 * merge, rebuilds the children from "subitems" through WidgetFactory.createModel and links each
 * child's parent back to this container. It also maps the layout and overflow strings onto the two
 * nested enums. clone copies the child list by cloning each child.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.utils.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

public class ViewModel extends UIModel {
    private static final long serialVersionUID = 1L;

    public static enum OverflowType {
        OverflowTypeNone,
        OverflowTypeVisible,
        OverflowTypeHidden,
        OverflowTypeScroll;
    }

    public static enum LayoutType {
        LayoutTypeNone,
        LayoutTypeAbsolute,
        LayoutTypeFlowX,
        LayoutTypeFlowY;
    }

    /**
     * getSubitems returns this list itself, so callers that change it change the model.
     */
    private List<UIModel> subitems = new ArrayList<UIModel>(2);
    private LayoutType layout = LayoutType.LayoutTypeNone;
    public OverflowType overflow = OverflowType.OverflowTypeVisible;
    public boolean splitMotionEvents = false;
    public Object clipChild;

    public OverflowType getOverflow() {
        return this.overflow;
    }

    public void setOverflow(OverflowType overflow) {
        this.overflow = overflow;
    }

    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        // A present "subitems" key replaces every child, and entries for which createModel returns
        // null are dropped. An absent key keeps the current children.
        if (data.has("subitems")) {
            subitems.clear();
            for (ModelData item : data.each("subitems")) {
                UIModel m = WidgetFactory.createModel(item);
                if (m != null) {
                    m.parent = this;
                    subitems.add(m);
                }
            }
        }
        if (data.has("splitMotionEvents")) {
            this.splitMotionEvents = data.getBoolean("splitMotionEvents");
        }
        // Layout names match case-sensitively, so "Flow-X" or an unknown name gives
        // LayoutTypeNone.
        if (data.has("layout")) {
            String layoutName = data.getString("layout");
            if ("flow-x".equals(layoutName)) {
                layout = LayoutType.LayoutTypeFlowX;
            } else if ("flow-y".equals(layoutName)) {
                layout = LayoutType.LayoutTypeFlowY;
            } else if ("absolute".equals(layoutName)) {
                layout = LayoutType.LayoutTypeAbsolute;
            } else {
                layout = LayoutType.LayoutTypeNone;
            }
        }
        // Overflow names match case-insensitively, so "HIDDEN" gives OverflowTypeHidden, and
        // unknown text falls back to OverflowTypeVisible.
        if (data.has("overflow")) {
            String s = data.getString("overflow");
            if ("visible".equalsIgnoreCase(s)) {
                overflow = OverflowType.OverflowTypeVisible;
            } else if ("hidden".equalsIgnoreCase(s)) {
                overflow = OverflowType.OverflowTypeHidden;
            } else if ("scroll".equalsIgnoreCase(s)) {
                overflow = OverflowType.OverflowTypeScroll;
            } else {
                overflow = OverflowType.OverflowTypeVisible;
            }
        }
        if (data.has("clipChild")) {
            this.clipChild = data.getObject("clipChild");
        }
    }

    public List<UIModel> getSubitems() {
        return subitems;
    }

    /**
     * Unlike the merge path, this does not set m.parent, so the child keeps whatever back-link it
     * already had.
     */
    public void addSubItem(UIModel m) {
        subitems.add(m);
    }

    /**
     * Each child is copied through its own clone, so nested containers copy their children too.
     * The cloned children keep the parent value copied from the originals, because it is not
     * reassigned here.
     */
    public Object clone() throws CloneNotSupportedException {
        ViewModel vm = (ViewModel) super.clone();
        List<UIModel> subs = new ArrayList<UIModel>(this.subitems.size());
        for (UIModel m : this.subitems) {
            UIModel clone = (UIModel) m.clone();
            subs.add(clone);
        }
        vm.subitems = subs;
        return vm;
    }

    public LayoutType getLayout() {
        return layout;
    }

    public void setLayout(LayoutType layout) {
        this.layout = layout;
    }

    public boolean isSplitMotionEvents() {
        return splitMotionEvents;
    }

    public void setSplitMotionEvents(boolean splitMotionEvents) {
        this.splitMotionEvents = splitMotionEvents;
    }

    public Object getClipChild() {
        return clipChild;
    }

    public void setClipChild(Object clipChild) {
        this.clipChild = clipChild;
    }

}
