/*
 * Builds child widgets from the model's subitems in the constructor and attaches their views in
 * onCreateView. measureRect lays the children out in the area inside the padding and grows an
 * auto-sized view to fit them. onFront, onBackend, onDestroy and reloadRect are passed on to every
 * child. The parent size from the last measure is kept, so reLayoutChildren can repeat the measure
 * on the UI thread later.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A "view": a layout whose children (the model's subitems) sit at the positions their margins
 * and sizes give inside its padding. An "auto" width or height wraps the children.
 */
public class ViewWidget<TModel extends ViewModel> extends AbstractUIWidget<TModel> {
    protected EOSLayout view;
    /** The area inside the padding that the children are measured in. */
    protected ERect contentRect;
    protected final List<AbstractUIWidget> subitems = new ArrayList<AbstractUIWidget>();
    private ESize lastParentSize;

    public ViewWidget(TModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
        // A model for which WidgetFactory returns null gets no widget, so subitems may be shorter
        // than the model's list. Each kept child gets this view as its parent before it is stored.
        for (UIModel m : model.getSubitems()) {
            AbstractUIWidget<?> widget = WidgetFactory.createWidget(m, pageSandbox);
            if (widget != null) {
                widget.setParent(this);
                subitems.add(widget);
            }
        }
    }

    /** A view shown in a layout that is there already, such as a page's root. */
    public ViewWidget(TModel model, EOSLayout view, PageSandbox pageSandbox) {
        this(model, pageSandbox);
        this.view = view;
    }

    @Override
    public View innerView() {
        return view;
    }

    @Override
    protected void onCreateView(Context context) {
        super.onCreateView(context);
        // A layout given to the three-argument constructor is kept; a new one is created only when
        // none was given.
        if (view == null) {
            view = new EOSLayout(context);
        }
        // Children are clipped to this view only when the model's overflow is hidden.
        view.setClipChildren(model.overflow == ViewModel.OverflowType.OverflowTypeHidden);
        for (AbstractUIWidget widget : subitems) {
            addChildView(widget);
        }
    }

    private void addChildView(AbstractUIWidget widget) {
        widget.createView();
        View child = widget.innerView();
        if (child != null) {
            // A child view that is still attached to another parent is detached first, because
            // Android will not add a view that already has a parent.
            if (child.getParent() instanceof ViewGroup) {
                ((ViewGroup) child.getParent()).removeView(child);
            }
            view.addView(child);
            // Hidden state is applied after attaching, each time the child is added.
            widget.applyHidden(child);
        }
    }

    /** Measures this view, then places each visible child inside the padding. */
    @Override
    public ERect measureRect(ESize parentSize) {
        lastParentSize = parentSize;
        ERect r = super.measureRect(parentSize);
        // Vertical padding is resolved against the parent's height and horizontal padding against
        // its width.
        float pt = model.paddingTop.getValue(parentSize.height, 0);
        float pr = model.paddingRight.getValue(parentSize.width, 0);
        float pb = model.paddingBottom.getValue(parentSize.height, 0);
        float pl = model.paddingLeft.getValue(parentSize.width, 0);
        // For example, a 200 by 100 rect with padding 10 on every side gives a contentRect of (10,
        // 10, 180, 80).
        contentRect = new ERect(pl, pt, r.width - pl - pr, r.height - pt - pb);
        float right = 0;
        float bottom = 0;
        // The loop runs over a copy, so subitems may change while the children are measured
        // without breaking it.
        for (AbstractUIWidget widget : new ArrayList<AbstractUIWidget>(subitems)) {
            // Hidden children are neither measured nor placed and do not count toward an auto
            // size. Their current rect keeps its last value.
            if (widget.model.isHidden()) {
                continue;
            }
            ERect rect = widget.measureRect(contentRect.getSize());
            // Child rects come back relative to the content area and are shifted into this view's
            // coordinates.
            rect.offset(contentRect.x, contentRect.y);
            widget.setCurrentRect(rect);
            right = Math.max(right, rect.x + rect.width);
            bottom = Math.max(bottom, rect.y + rect.height);
        }
        // Only the trailing padding is added, because right already includes the leading padding
        // through the offset. A child at x 10 with width 50 under padding 10 gives 60 + 10 = 70.
        // With no visible children the size is just the trailing padding.
        if (model.width.isAuto()) {
            r.width = right + pr;
        }
        if (model.height.isAuto()) {
            r.height = bottom + pb;
        }
        return r;
    }

    @Override
    public void reloadRect() {
        super.reloadRect();
        for (AbstractUIWidget widget : new ArrayList<AbstractUIWidget>(subitems)) {
            widget.reloadRect();
        }
    }

    /** Places the children again, after one of them changed its size or margins. */
    public void reLayoutChildren() {
        // Nothing can be redone before the first measure, because both the rect and the parent
        // size come from an earlier layout pass.
        if (currentRect == null || lastParentSize == null) {
            return;
        }
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only width and height are taken from the new measure; the x and y set by the
                // parent's placement stay. reloadRect then runs for this view and every child.
                ERect r = measureRect(lastParentSize);
                currentRect.width = r.width;
                currentRect.height = r.height;
                reloadRect();
            }
        });
    }

    @Override
    public void onFront() {
        super.onFront();
        for (AbstractUIWidget widget : new ArrayList<AbstractUIWidget>(subitems)) {
            widget.onFront();
        }
    }

    @Override
    public void onBackend() {
        super.onBackend();
        for (AbstractUIWidget widget : new ArrayList<AbstractUIWidget>(subitems)) {
            widget.onBackend();
        }
    }

    @Override
    public void onDestroy() {
        // Children are destroyed before this view's own onDestroy, while onFront and onBackend
        // handle this view first and then the children.
        for (AbstractUIWidget widget : new ArrayList<AbstractUIWidget>(subitems)) {
            widget.onDestroy();
        }
        super.onDestroy();
    }
}
