/*
 * The stock busy overlay. It sizes its container from the shorter screen side, centres it, and
 * styles the text view tagged "message" so setMessage can update it.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ESize;

class DefaultBusyDialog extends BusyDialog {

	private TextView msg;

	public DefaultBusyDialog(Context context) {
		super(context);
	}

	public DefaultBusyDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initLayout(int layout, SizeManager eSize) {
		super.initLayout(layout, eSize);
		ESize size = eSize.getSize();
		// Using the shorter side keeps the box the same size in portrait and landscape. For
		// 1080x1920 the width is 1080, giving a 540x216 box.
		float width = Math.min(size.width, size.height);

		LayoutParams params = (LayoutParams) containerView.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
		}
		params.width = (int) (0.5f * width);
		params.height = (int) (0.20f * width);
		params.gravity = Gravity.CENTER;

		containerView.setLayoutParams(params);

		if (containerView instanceof ViewGroup) {
			// The tagged view is assumed to be a TextView. If none is found, msg stays null and
			// setMessage silently does nothing.
			msg = (TextView) containerView.findViewWithTag("message");
			if (msg != null) {
				msg.setTextColor(Color.WHITE);
				msg.getPaint().setFakeBoldText(true);
			}
		}

	}
	@Override
	public void setMessage(String message) {
		if(msg != null){
			msg.setText(message);
		}
	}

}
