/*
 * The base for progress overlays, adding an abstract maximum and current value on top of the
 * customizable dialog.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;

import com.hp.eos.android.activity.SizeManager;

public abstract class ProgressDialog extends CustomizableDialog {

	protected ProgressDialog(Context context) {
		super(context);
	}
	
	
	@Override
	public void initLayout(int layout, SizeManager eSize) {
		super.initLayout(layout, eSize);
	}
	
	public abstract void setMax(int max);

	public abstract int getMax();

	/**
	 * The value is interpreted against getMax, as DefaultProgressDialog does when building its
	 * percentage.
	 */
	public abstract void setProgress(int progress);

}
