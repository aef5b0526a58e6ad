/*
 * A full-size frame that holds one inner container view, inflated from a layout id or built as a
 * default, and swallows all touches while it is attached.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hp.eos.android.activity.SizeManager;

public class CustomizableDialog extends FrameLayout {

	public View containerView;

	public CustomizableDialog(Context context) {
		super(context);
	}

	public CustomizableDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A layout id of 0 uses the built-in default view.
	 */
	public void initLayout(int layout, SizeManager eSize) {
		if(layout == 0){
			containerView = new DefaultView(getContext());
		}else{
			containerView = ViewGroup.inflate(getContext(), layout, null);
		}
		// initLayout must be called before containerView is read by subclasses. Calling it again
		// adds a second container.
		addView(containerView);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return true;
	}
}
