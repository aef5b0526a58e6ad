/*
 * The stock progress overlay. It sizes a centred box from the screen width, looks up the views
 * tagged "progress" and "message", and shows the current progress as a percentage of the bar's
 * maximum.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ESize;

public class DefaultProgressDialog extends ProgressDialog {

	private ProgressBar bar;
	private TextView msg;
	
	protected DefaultProgressDialog(Context context) {
		super(context);
	}

	@Override
	public void initLayout(int layout, SizeManager eSize) {
		super.initLayout(layout, eSize);
		ESize size = eSize.getSize();
		LayoutParams params = (FrameLayout.LayoutParams) containerView.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
		}
		// Both sides come from the width, so the box changes with orientation. A width of 1080
		// gives 540x378.
		params.width = (int) (0.5f * size.width);
		params.height = (int) (0.35f * size.width);
		params.gravity = Gravity.CENTER;

		containerView.setLayoutParams(params);

		if (containerView instanceof ViewGroup) {
			bar = (ProgressBar) containerView.findViewWithTag("progress");
			msg = (TextView) containerView.findViewWithTag("message");
			if (msg != null) {
				msg.setTextColor(Color.WHITE);
				msg.getPaint().setFakeBoldText(true);
			}
		}
	
	}
	
	@Override
	public void setMax(int max) {
		if (bar != null) {
			bar.setMax(max);
		}
	}
	
	@Override
	public int getMax() {
		if(bar != null){
			return bar.getMax();
		}
		// Without a bar, the maximum is reported as Integer.MAX_VALUE.
		return Integer.MAX_VALUE;
	}

	@Override
	public void setProgress(int progress) {
		int max = Integer.MAX_VALUE;
		if (bar != null) {
			bar.setProgress(progress);
			max = bar.getMax();
		}
		if(msg != null){
			// The percentage is truncated to an int before rounding, so 33.7 shows as 33%. For
			// example, progress 30 of max 100 shows "30%". Without a bar, max is
			// Integer.MAX_VALUE, so the text stays at "0%".
			msg.setText(Math.round((int) (100.0f * progress / max)) + "%");
		}
		
	}
}
