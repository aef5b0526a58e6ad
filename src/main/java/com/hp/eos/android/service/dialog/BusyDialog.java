/*
 * Base for the busy overlay, adding vertical placement of the inner container and a message hook
 * that subclasses may fill in.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.hp.eos.android.activity.SizeManager;

public abstract class BusyDialog extends CustomizableDialog {

	public BusyDialog(Context context) {
		super(context);
	}

	public BusyDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initLayout(int layout, SizeManager eSize) {
		super.initLayout(layout, eSize);
	}

	public void setPosition(int xPosition, int yPosition){
		// Only yPosition is applied. A y of zero keeps whatever margin and gravity the container
		// already has, so the default placement stays.
		LayoutParams params = (FrameLayout.LayoutParams) containerView.getLayoutParams();
		if(params == null){
			params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		if(yPosition != 0){
			params.topMargin = yPosition;
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		}
		containerView.setLayoutParams(params);
	}
	
	/**
	 * Does nothing by default. Subclasses that have a text view override it.
	 */
	public void setMessage(String message){
	}
}
