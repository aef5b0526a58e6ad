/*
 * Progress dialog whose container is centered, 36dp from the top and 15% as wide as the smaller
 * screen side. initLayout finds the bar and the label by tag, and setProgress updates both,
 * showing the value as a whole percentage.
 */
package com.solrotor.tni.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.service.dialog.ProgressDialog;

/**
 * 进度对话框，显示进度条和百分比
 */
public class CProgressDialog extends ProgressDialog
{
	public ProgressBar bar;
	public TextView msg;
	public CProgressDialog(Context context)
	{
		super(context);
	}
	
	@Override
	public void initLayout(int tager, SizeManager sm)
	{
		super.initLayout(tager, sm);
		ESize size = sm.getSize();
		// Width uses the shorter side so portrait and landscape give the same width: a 1080x1920
		// screen gives 162px.
		float base = Math.min(size.width, size.height);
		
		final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) containerView.getLayoutParams();
		if(lp != null )
		{
			lp.topMargin = dip2pix(36);
			lp.width = (int) (base * 0.15f);
			lp.gravity = Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL;
			containerView.setLayoutParams(lp);
		}
		if(containerView instanceof ViewGroup)
		{
			bar = (ProgressBar) containerView.findViewWithTag("progress");
			msg = (TextView) containerView.findViewWithTag("message");
			if(msg != null)
			{
				msg.setTextColor(0xffffffff);
				msg.getPaint().setFakeBoldText(true);
			}
		}
	}
	public static int dip2pix(float dp)
	{
		Context context = CAPManager.getContext();
		// Converts with densityDpi over the 160 baseline and truncates: 36dp at 480dpi is 108px.
		return (int) (context.getResources().getDisplayMetrics().densityDpi / 160f * dp);
	}
	@Override
	public void setMax(int maxProgress)
	{
		if(bar != null)
		{
			bar.setMax(maxProgress);
		}
		
	}
	@Override
	public int getMax()
	{
		if(bar != null)
		{
			return bar.getMax();
		}
		// With no bar there is no real maximum, so Integer.MAX_VALUE is reported.
		return Integer.MAX_VALUE;
	}
	@Override
	public void setProgress(int progress)
	{
		int max = Integer.MAX_VALUE;
		if(bar != null)
		{
			bar.setProgress(progress);
			max = bar.getMax();
		}
		if(msg != null)
		{
			// The int cast truncates before rounding, so 2 of 3 shows 66%, not 67%; without a bar,
			// max stays Integer.MAX_VALUE and the label reads 0%.
			float rate = progress * 100f / max;
			int i = Math.round((int)rate);
			msg.setText(i + "%");
		}
	}
}
