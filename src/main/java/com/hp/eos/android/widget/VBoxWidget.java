/*
 * Measures a vertical box and places its visible children one below another, returning the box's
 * own rect. measureRect picks one of two nearly identical methods by layout type; each gets the
 * box frame from the superclass, derives a content rect inside the padding, then runs a two-pass
 * measurer: the first pass totals fixed and percentage heights and margins of the children, the
 * second measures each child and stacks it under the previous one. The box height is then fitted
 * to the stacked children, and with visible overflow the measurer runs again after enlarging
 * fixed-height ViewWidget children that measured taller. Measuring writes back into child models.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.VBoxModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;

import java.util.ArrayList;
import java.util.List;

public class VBoxWidget extends ViewWidget<VBoxModel> {

    public VBoxWidget(VBoxModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    public ERect measureRect(ESize parentContentSize) {
        // Absolute layout measures children that declare a height against the full content size;
        // any other layout type takes the default path, which measures all children against the
        // shared remaining size.
        if(model.getLayout() == ViewModel.LayoutType.LayoutTypeAbsolute){
            return measureRectAbsoluteChildren(parentContentSize);
        }
        else{
            return measureRectDefault(parentContentSize);
        }
    }

    /*
     * VBox is special!, it's height may be calculated multiple times.
     */

    public ERect measureRectAbsoluteChildren(final ESize parentContentSize) {
        // calculate own frame
        final ERect containerRect = super.measureRect(parentContentSize);
        // calculate contentRect of yourself
        float contentFullWidth = parentContentSize.width;
        // Padding resolves against the parent's content size, vertical padding against its height
        // and horizontal padding against its width, not against this box's own frame.
        float contentFullHeight = parentContentSize.height;
        final float paddingTop = model.paddingTop.getValue(contentFullHeight, 0);
        float paddingRight = model.paddingRight.getValue(contentFullWidth, 0);
        final float paddingBottom = model.paddingBottom.getValue(contentFullHeight, 0);
        float paddingLeft = model.paddingLeft.getValue(contentFullWidth, 0);
        // The content rect sits inside the padding in box coordinates: a 200x300 frame with
        // padding 10 on each side gives (10, 10, 180, 280).
        contentRect = new ERect(paddingLeft, paddingTop, containerRect.width - paddingLeft
                - paddingRight, containerRect.height - paddingTop - paddingBottom);
        // One-element arrays let the Runnable below write results that the code after each run
        // reads.
        final boolean[] needMeasureAgain = new boolean[] { false };
        final float[] lastY = new float[] { 0 };
        // a helper function to avoid duplicate code
        Runnable measurer = new Runnable() {
            @Override
            public void run() {
                List<AbstractUIWidget> subitemsFixed = new ArrayList<AbstractUIWidget>();
                subitemsFixed.addAll(subitems);
                float fixedHeights = 0;
                float percentHeights = 0;
                // First pass: hidden children add nothing; fixed heights and fixed margins add to
                // fixedHeights, while percentage heights and margins add their percent points to
                // percentHeights.
                for (AbstractUIWidget item : subitemsFixed) { // first pass
                    // compute rects
                    if (item.model.isHidden()) { // skip hidden items
                        continue;
                    }
                    PNum itemHeight = item.model.height;
                    PNum itemMarginTop = item.model.marginTop;
                    if (itemMarginTop.isNotNull() && itemMarginTop.isAuto()) { // auto margin counts as zero
                        // Writing zero back into the model makes later runs and the second pass
                        // see a plain zero margin.
                        itemMarginTop = item.model.marginTop = PNum.ZERO;
                    }
                    if (itemMarginTop.isNotNull()) {
                        if (itemMarginTop.isFixedValue()) {
                            fixedHeights += itemMarginTop.value;
                        } else if (itemMarginTop.isPercentage()) {
                            percentHeights += itemMarginTop.value;
                        }
                    }
                    PNum itemMarginBottom = item.model.marginBottom;
                    if (itemMarginBottom.isNotNull() && itemMarginBottom.isAuto()) {
                        itemMarginBottom = item.model.marginBottom = PNum.ZERO;
                    }
                    if (itemMarginBottom.isNotNull()) {
                        if (itemMarginBottom.isFixedValue()) {
                            fixedHeights += itemMarginBottom.value;
                        } else if (itemMarginBottom.isPercentage()) {
                            percentHeights += itemMarginBottom.value;
                        }
                    }
                    if (itemHeight.isNotNull()) {
                        if (itemHeight.isPercentage()) {
                            percentHeights += itemHeight.value;
                        } else {
                            fixedHeights += itemHeight.value;
                        }
                    } else { // an item without height takes 100% of the shared height
                        percentHeights += 100;
                    }
                }
                float totalHeight = paddingTop + fixedHeights + paddingBottom;
                // When the fixed parts alone exceed the content height, box and content grow to
                // fit them: content 280 with fixed 350 and padding 10+10 makes the box 370 high
                // and leaves no shared height.
                if (fixedHeights > contentRect.height) {
                    containerRect.height = totalHeight;
                    contentRect.height = fixedHeights;
                }
                float sharedHeight = contentRect.height - fixedHeights;
                if (sharedHeight < 0) {
                    sharedHeight = 0;
                }
                ESize remainSize;
                // remainSize height is what 100% stands for, scaled so all percent points together
                // fill the shared height: shared 200 with two children lacking a height (200
                // points) gives 100 each. With no percent points it is 0, which also avoids
                // dividing by zero.
                if (percentHeights > 0) {
                    remainSize = new ESize(contentRect.width, sharedHeight * 100
                            / percentHeights);
                } else {
                    remainSize = new ESize(contentRect.width, 0);
                }
                float nextY = 0;
                List<AbstractUIWidget> subitems2 = new ArrayList<AbstractUIWidget>();
                subitems2.addAll(subitems);
                for (AbstractUIWidget item : subitems2) { // 2nd pass, apply
                    // rects to view
                    if (item.model.isHidden()) { // skip hidden items
                        continue;
                    }
                    ERect itemRect = new ERect();
                    PNum itemHeight = item.model.height;
                    // x and y start at the slot below the previous child; the provisional width is
                    // replaced by the measured one.
                    itemRect.x = contentRect.x;
                    itemRect.y = contentRect.y + nextY;
                    itemRect.width = contentRect.width;
                    ERect itemRealRect;
                    if (itemHeight.isNotNull())// absolute coordinate
                    {
                        // Children with a declared height, fixed or percentage, are measured
                        // against the whole content size; only children without one use
                        // remainSize.
                        itemRealRect = item.measureRect(contentRect.getSize(), true);
                    } else {
                        itemRealRect = item.measureRect(remainSize, true);
                    }

                    itemRect.width = itemRealRect.width;
                    itemRect.height = itemRealRect.height;
                    itemRect.offset(itemRealRect.x, itemRealRect.y);
                    // The next slot starts below this child's measured offset, height and bottom
                    // margin, the margin resolved against content height: offset y 5, height 40
                    // and margin 10 move nextY by 55.
                    nextY += itemRealRect.y + itemRealRect.height
                            + item.getModel().marginBottom.getValue(contentRect.height, 0);
                    // with visible overflow, a fixed-height child that measured taller grows and is measured again
                    if (model.overflow == ViewModel.OverflowType.OverflowTypeVisible &&
                            (
                            ( item instanceof ViewWidget)
                                &&
                                itemHeight.isNotNull() &&
                                itemHeight.isNotPercentage() &&
                                itemHeight.value < itemRealRect.height
                    )) {
                        // Storing the measured height as a fixed value makes the next run count it
                        // in fixedHeights, so the children after it move down.
                        item.model.height = PNum.pnumWith(itemRealRect.height, false);
                        needMeasureAgain[0] = true;
                    }
                    item.setCurrentRect(itemRect);
                    // lastY ends as the last visible child's bottom plus bottom padding; with no
                    // visible children it stays 0.
                    lastY[0] = contentRect.y + nextY + paddingBottom;
                }
            }
        };
        measurer.run();// 1
        // VBox is special!, it's height depend on its subitems.
        if (containerRect.height < lastY[0]) {
            // The box grows to reach the stacked children when they extend below its measured
            // height.
            containerRect.height = lastY[0];
        } else if (!model.height.percentage
                &&
                model.height.value < containerRect.height
                && containerRect.height != lastY[0]) {
            // When the declared height is a fixed value below the measured height, as after the
            // first run grew the box for fixed children, the box takes exactly the stacked bottom,
            // even if that is below the declared value: declared 100, grown to 370, lastY 360
            // gives 360. Percentage heights are not fitted this way.
            containerRect.height = lastY[0];
        }
        // The second run reuses the rects already fitted and the grown child heights; the height
        // fitting above is not redone after it.
        if (needMeasureAgain[0]) {
            // items need additional normalization
            measurer.run(); // 2
        }
        return containerRect;
    }

    /**
     * Same steps as measureRectAbsoluteChildren, except that every visible child is measured
     * through the one-argument measureRect against remainSize, whatever its height, and bottom
     * margins resolve against the remainSize height.
     */
    public ERect measureRectDefault(final ESize parentContentSize) {
        // calculate own frame
        final ERect containerRect = super.measureRect(parentContentSize);
        // calculate contentRect of yourself
        float contentFullWidth = parentContentSize.width;
        float contentFullHeight = parentContentSize.height;
        final float paddingTop = model.paddingTop.getValue(contentFullHeight, 0);
        float paddingRight = model.paddingRight.getValue(contentFullWidth, 0);
        final float paddingBottom = model.paddingBottom.getValue(contentFullHeight, 0);
        float paddingLeft = model.paddingLeft.getValue(contentFullWidth, 0);
        contentRect = new ERect(paddingLeft, paddingTop, containerRect.width - paddingLeft
                - paddingRight, containerRect.height - paddingTop - paddingBottom);
        final boolean[] needMeasureAgain = new boolean[] { false };
        final float[] lastY = new float[] { 0 };
        // a helper function to avoid duplicate code
        Runnable measurer = new Runnable() {
            @Override
            public void run() {
                List<AbstractUIWidget> subitemsFixed = new ArrayList<AbstractUIWidget>();
                subitemsFixed.addAll(subitems);
                float fixedHeights = 0;
                float percentHeights = 0;
                for (AbstractUIWidget item : subitemsFixed) { // first pass
                    // compute rects
                    if (item.model.isHidden()) { // skip hidden items
                        continue;
                    }
                    PNum itemHeight = item.model.height;
                    PNum itemMarginTop = item.model.marginTop;
                    if (itemMarginTop.isNotNull() && itemMarginTop.isAuto()) { // auto margin counts as zero
                        itemMarginTop = item.model.marginTop = PNum.ZERO;
                    }
                    if (itemMarginTop.isNotNull()) {
                        if (itemMarginTop.isFixedValue()) {
                            fixedHeights += itemMarginTop.value;
                        } else if (itemMarginTop.isPercentage()) {
                            percentHeights += itemMarginTop.value;
                        }
                    }
                    PNum itemMarginBottom = item.model.marginBottom;
                    if (itemMarginBottom.isNotNull() && itemMarginBottom.isAuto()) {
                        itemMarginBottom = item.model.marginBottom = PNum.ZERO;
                    }
                    if (itemMarginBottom.isNotNull()) {
                        if (itemMarginBottom.isFixedValue()) {
                            fixedHeights += itemMarginBottom.value;
                        } else if (itemMarginBottom.isPercentage()) {
                            percentHeights += itemMarginBottom.value;
                        }
                    }
                    if (itemHeight.isNotNull()) {
                        if (itemHeight.isPercentage()) {
                            percentHeights += itemHeight.value;
                        } else {
                            fixedHeights += itemHeight.value;
                        }
                    } else {
                        percentHeights += 100;
                    }
                }
                float totalHeight = paddingTop + fixedHeights + paddingBottom;
                if (fixedHeights > contentRect.height) {
                    containerRect.height = totalHeight;
                    contentRect.height = fixedHeights;
                }
                float sharedHeight = contentRect.height - fixedHeights;
                if (sharedHeight < 0) {
                    sharedHeight = 0;
                }
                ESize remainSize;
                if (percentHeights > 0) {
                    // Example: content 300 with one child fixed at 100, one at 50% and one without
                    // height gives shared 200 and 150 points, so remainSize is 133.3 high; 50% of
                    // that is 66.7 and 100% is 133.3, together the shared 200.
                    remainSize = new ESize(contentRect.width, sharedHeight
                            * 100 / percentHeights);
                } else {
                    remainSize = new ESize(contentRect.width, 0);
                }
                float nextY = 0;
                List<AbstractUIWidget> subitems2 = new ArrayList<AbstractUIWidget>();
                subitems2.addAll(subitems);
                for (AbstractUIWidget item : subitems2) { // 2nd pass, apply
                    // rects to view
                    if (item.model.isHidden()) { // skip hidden items
                        continue;
                    }
                    ERect itemRect = new ERect();
                    PNum itemHeight = item.model.height;
                    itemRect.x = contentRect.x;
                    itemRect.y = contentRect.y + nextY;
                    itemRect.width = contentRect.width;
                    ERect itemRealRect;
					// Unlike the absolute variant, a child that declares a height is measured
					// against remainSize too, not against the full content size.
					itemRealRect = item.measureRect(remainSize);
                    itemRect.width = itemRealRect.width;
                    itemRect.height = itemRealRect.height;
                    // handle relative position items
                    itemRect.offset(itemRealRect.x, itemRealRect.y);
                    // The bottom margin here resolves against the remainSize height, so a 10%
                    // margin with remainSize 133.3 adds about 13.3.
                    nextY += itemRealRect.y + itemRealRect.height
                            + item.getModel().marginBottom.getValue(remainSize.height, 0);
                    // with visible overflow, a fixed-height child that measured taller grows and is measured again
                    if (model.overflow == ViewModel.OverflowType.OverflowTypeVisible &&
                            (
                            ( item instanceof ViewWidget)
                                &&
                                itemHeight.isNotNull() &&
                                itemHeight.isNotPercentage() &&
                                itemHeight.value < itemRealRect.height
                    )) {
                        // Same overflow growth as the absolute variant; the flag triggers the
                        // second run below.
                        item.model.height = PNum.pnumWith(itemRealRect.height, false);
                        needMeasureAgain[0] = true;
                    }
                    item.setCurrentRect(itemRect);
                    lastY[0] = contentRect.y + nextY + paddingBottom;
                }
            }
        };
        measurer.run();// 1
        // VBox is special!, it's height depend on its subitems.
        if (containerRect.height < lastY[0]) {
            containerRect.height = lastY[0];
        } else if (!model.height.percentage
                &&
                model.height.value < containerRect.height
                && containerRect.height != lastY[0]) {
            containerRect.height = lastY[0];
        }
        // As in the absolute variant, only the measurer repeats; the box height fitting above is
        // not redone.
        if (needMeasureAgain[0]) {
            // items need additional normalization
            measurer.run(); // 2
        }
        return containerRect;
    }
};
