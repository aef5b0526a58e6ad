/*
 * Lays out the visible child widgets of a horizontal box from left to right. Both measuring paths
 * first let the superclass size the box and subtract padding to get the content rect. They then
 * run a routine with two passes: the first adds up fixed widths and margins and the percentages,
 * and the second places each visible child at a running x offset and stores its rect with
 * setCurrentRect. The box width is then adjusted to the right edge of the children. If a child
 * inside a box with visible overflow measured wider than its fixed width, that width is written
 * back to the child's model and the routine runs a second time.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.HBoxModel;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;

public class HBoxWidget extends ViewWidget<HBoxModel>{

	public HBoxWidget(HBoxModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

    @Override
    public ERect measureRect(final ESize parentContentSize){
    	// Absolute layout measures fixed-width children against the whole content size; every
    	// other layout type goes through the default path, which measures each child against the
    	// percentage share.
    	if(model.getLayout() == ViewModel.LayoutType.LayoutTypeAbsolute){
    		return this.measureRectAbsoluteChildren(parentContentSize);
    	}
    	return this.measureRectDefault(parentContentSize);
    }
    
    /**
     * Children with a width of their own, fixed or percentage, are measured against the full
     * content size, and children with no width are measured against the percentage share size; see
     * measureRectDefault for the variant that uses the share for every child.
     */
    public ERect measureRectAbsoluteChildren(final ESize parentContentSize){
        ERect r = super.measureRect(parentContentSize);
        final float cw = parentContentSize.width;
        final float ch = parentContentSize.height;

        // Vertical padding resolves against the parent content height and horizontal padding
        // against the parent content width.
        final float py0 = model.paddingTop.getValue(ch, 0);
        final float px1 = model.paddingRight.getValue(cw, 0);
        final float py1 = model.paddingBottom.getValue(ch, 0);
        final float px0 = model.paddingLeft.getValue(cw, 0);
        // content rect
        contentRect = new ERect(px0, py0, r.width-px0-px1, r.height-py0-py1);
        // These are one-element arrays so the anonymous Runnable can set values that are read
        // after run() returns.
        final boolean[] needMeasureAgain = {false};
        final float[] lastRight = {0.0f};
        
        Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				int length = subitems.size();
				// calculate length sum
		    	float totalLen = 0.0f;
		    	float percentSum = 0.0f;
		    	for (int i = 0; i < length; i++) {
		    		AbstractUIWidget sw = subitems.get(i);
		    		if(sw.model.isHidden()){
		    			continue;
		    		}
		    		PNum width = sw.model.width;
		    		PNum marginLeft = sw.model.marginLeft;
		    		// An auto margin is replaced by zero in the child's model itself, so the
		    		// change lasts beyond this measurement.
		    		if(marginLeft.isNotNull() && marginLeft.isAuto()){
		    			sw.model.marginLeft = PNum.ZERO;
		    			marginLeft = sw.model.marginLeft;
		    		}
		    		if(marginLeft.isNotNull()){
		    			if(marginLeft.isFixedValue()){
		    				totalLen += marginLeft.value;
		    			}
		    			else if(marginLeft.isPercentage()){
		    				percentSum += marginLeft.value;
		    			}
		    		}
		    		PNum marginRight = sw.model.marginRight;
		    		if(marginRight.isNotNull() && marginRight.isAuto()){
		    			sw.model.marginRight = PNum.ZERO;
		    			marginRight = sw.model.marginRight;
		    		}
		    		if(marginRight.isNotNull()){
		    			if(marginRight.isFixedValue()){
		    				totalLen += marginRight.value;
		    			}
		    			else if(marginRight.isPercentage()){
		    				percentSum += marginRight.value;
		    			}
		    		}
		    		if(width.isNotNull()){
		    			if(!width.isPercentage()){
		    				totalLen += width.value;
		    			}
		    			else{
		    				percentSum += width.value;
		    			}
		    		}
		    		else{
		    			// A child with no width counts as 100 percent. Example: content width 250,
		    			// one child fixed at 50 and two with no width gives totalLen 50,
		    			// percentSum 200, free width 200, and a share width of 200*100/200 = 100
		    			// for each.
		    			percentSum += 100.0f;
		    		}
		    	}

		    	// adjust width auto
		    	if(totalLen>contentRect.width){
		    		// Fixed lengths wider than the content widen the box to their total plus the
		    		// left and right padding.
		    		r.width = totalLen+px0+px1;
		    		contentRect.width = totalLen;
		    	}
		    	
		    	// remaining width shared by percentage-sized items
		    	float scenaryW = contentRect.width-totalLen;
		    	// The free width is clamped at zero; in practice the widening step above keeps it
		    	// from going negative.
		    	if(scenaryW<0){
		    		scenaryW = 0.0f;
		    	}

		    	// The share size is the width one 100-percent unit gets. With no percentage items
		    	// it has zero width, which also avoids dividing by zero.
		    	ESize sizeForPresentage = percentSum>0 ? new ESize(scenaryW*100.0f/percentSum, contentRect.height):new ESize(0, contentRect.height);

		    	// Calculate items and final outter dimensions

		    	float lastX = 0.0f;
		    	for (int i = 0, len=subitems.size(); i < len; i++) {
		    		AbstractUIWidget sw = subitems.get(i);
		    		if(sw.model.isHidden()){
		    			continue;
		    		}
		    		
		    		ERect wrect = new ERect();
		    		
		    		PNum width = sw.model.width;

		    		// Each child starts where the previous child's right margin ended, offset by
		    		// the left padding held in contentRect.x.
		    		wrect.x = contentRect.x + lastX;
		    		wrect.y = contentRect.y;
		    		wrect.height = contentRect.height-wrect.y;
		    		// measure in relative mode
		    		ERect sr = null;
		    		// The second argument true is passed in both branches. Only the size used as
		    		// the container differs.
		    		if(width.isNotNull()){
		    			sr = sw.measureRect(contentRect.getSize(), true);//measure rect with my rect as container
		    		}
		    		else{
		    			sr = sw.measureRect(sizeForPresentage, true);//measure rect with relative mode
		    		}

		    		wrect.height = sr.height;
		    		// The child's measured x and y are added as offsets to the slot position.
		    		wrect.offset(sr.x, sr.y);
		    		wrect.width = sr.width;
		    		// next write X
		    		lastX += sr.x+wrect.width+sw.model.getMarginRight().getValue(contentRect.width, 0);
		    		if(model.overflow == ViewModel.OverflowType.OverflowTypeVisible && sw instanceof ViewWidget){
		    			// Only a fixed width that is too small is replaced. This sets the flag for
		    			// one more run.
		    			if(width.isNotNull() && width.isNotPercentage() && width.value < sr.width){
		    				sw.model.width = PNum.pnumWith(sr.width, false);
		    				needMeasureAgain[0] = true;
		    			}
		    		}
		    		
		    		sw.setCurrentRect(wrect);
		    		// The right edge includes the right padding, so it can be compared directly
		    		// with the box width.
		    		lastRight[0] = contentRect.x + lastX + px1;
		    	}
			}
		};
		
		try {
			runnable.run();
			
			// The box grows to reach the children's right edge.
			if(r.width<lastRight[0]){
				r.width = lastRight[0];
			}
			else if(!model.width.percentage && model.width.value < r.width && r.width!=lastRight[0] ){
				r.width = lastRight[0];
			}
			if(needMeasureAgain[0]){
				// The second run reuses contentRect and r, so the box can widen again. This runs
				// at most twice in total.
				runnable.run();
			}
		} catch (Exception e) {
			// On an exception the stack trace is printed and r is returned as far as it was
			// measured.
			e.printStackTrace();
		}

        return r;
    }
    
    /**
     * This path measures every child against the percentage share size and resolves right margins
     * against the share width, not the content width.
     */
    public ERect measureRectDefault(final ESize parentContentSize){
        ERect r = super.measureRect(parentContentSize);
        final float cw = parentContentSize.width;
        final float ch = parentContentSize.height;

        final float py0 = model.paddingTop.getValue(ch, 0);
        final float px1 = model.paddingRight.getValue(cw, 0);
        final float py1 = model.paddingBottom.getValue(ch, 0);
        final float px0 = model.paddingLeft.getValue(cw, 0);
        // content rect
        contentRect = new ERect(px0, py0, r.width-px0-px1, r.height-py0-py1);
        final boolean[] needMeasureAgain = {false};
        final float[] lastRight = {0.0f};
        
        Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				int length = subitems.size();
				// calculate length sum
		    	float totalLen = 0.0f;
		    	float percentSum = 0.0f;
		    	for (int i = 0; i < length; i++) {
		    		AbstractUIWidget sw = subitems.get(i);
		    		if(sw.model.isHidden()){
		    			continue;
		    		}
		    		PNum width = sw.model.width;
		    		PNum marginLeft = sw.model.marginLeft;
		    		if(marginLeft.isNotNull() && marginLeft.isAuto()){
		    			sw.model.marginLeft = PNum.ZERO;
		    			marginLeft = sw.model.marginLeft;
		    		}
		    		if(marginLeft.isNotNull()){
		    			if(marginLeft.isFixedValue()){
		    				totalLen += marginLeft.value;
		    			}
		    			else if(marginLeft.isPercentage()){
		    				percentSum += marginLeft.value;
		    			}
		    		}
		    		PNum marginRight = sw.model.marginRight;
		    		if(marginRight.isNotNull() && marginRight.isAuto()){
		    			sw.model.marginRight = PNum.ZERO;
		    			marginRight = sw.model.marginRight;
		    		}
		    		if(marginRight.isNotNull()){
		    			if(marginRight.isFixedValue()){
		    				totalLen += marginRight.value;
		    			}
		    			else if(marginRight.isPercentage()){
		    				percentSum += marginRight.value;
		    			}
		    		}
		    		if(width.isNotNull()){
		    			if(!width.isPercentage()){
		    				totalLen += width.value;
		    			}
		    			else{
		    				percentSum += width.value;
		    			}
		    		}
		    		else{
		    			percentSum += 100.0f;
		    		}
		    	}

		    	// adjust width auto
		    	if(totalLen>contentRect.width){
		    		r.width = totalLen+px0+px1;
		    		contentRect.width = totalLen;
		    	}
		    	
		    	// remaining width shared by percentage-sized items
		    	float scenaryW = contentRect.width-totalLen;
		    	if(scenaryW<0){
		    		scenaryW = 0.0f;
		    	}

		    	ESize sizeForPresentage = percentSum>0 ? new ESize(scenaryW*100.0f/percentSum, contentRect.height):new ESize(0, contentRect.height);

		    	// Calculate items and final outter dimensions

		    	float lastX = 0.0f;
		    	for (int i = 0, len=subitems.size(); i < len; i++) {
		    		AbstractUIWidget sw = subitems.get(i);
		    		if(sw.model.isHidden()){
		    			continue;
		    		}
		    		
		    		ERect wrect = new ERect();
		    		
		    		PNum width = sw.model.width;

		    		wrect.x = contentRect.x + lastX;
		    		wrect.y = contentRect.y;

		    		// measure in relative mode
		    		ERect sr = sw.measureRect(sizeForPresentage);
		    		wrect.height = sr.height;
		    		wrect.offset(sr.x, sr.y);
		    		wrect.width = sr.width;
		    		// next write X
		    		lastX += sr.x+sr.width+sw.model.getMarginRight().getValue(sizeForPresentage.width, 0);
		    		if(model.overflow == ViewModel.OverflowType.OverflowTypeVisible && sw instanceof ViewWidget){
		    			if(width.isNotNull() && width.isNotPercentage() && width.value < sr.width){
		    				sw.model.width = PNum.pnumWith(sr.width, false);
		    				needMeasureAgain[0] = true;
		    			}
		    		}
		    		
		    		sw.setCurrentRect(wrect);
		    		lastRight[0] = contentRect.x + lastX + px1;
		    	}
			}
		};
		
		try {
			runnable.run();
			
			if(r.width<lastRight[0]){
				r.width = lastRight[0];
			}
			else if(!model.width.percentage && model.width.value < r.width && r.width!=lastRight[0]){
				r.width = lastRight[0];
			}
			if(needMeasureAgain[0]){
				runnable.run();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        return r;
    }

}
