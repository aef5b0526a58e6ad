/*
 * Busy dialog that spins the image with id load, using the article_loading animation at a steady
 * rate. initLayout starts the spin once the base layout is built. setPosition restarts it, but
 * only if initLayout found the image first.
 */
package com.solrotor.tni.dialog;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.service.dialog.BusyDialog;
import com.solrotor.tni.R;

/**
 * 忙碌对话框，显示旋转的加载动画
 */
public class CBusyDialog extends BusyDialog
{
	private TextView msg;
	ImageView loadImage;
	Animation operatingAnim; 
	public CBusyDialog(Context context)
	{
		super(context);
	}
	
	@Override
	public void initLayout(int tag, SizeManager sm)
	{
		super.initLayout(tag , sm);
		// The image is looked up and animated only when the container is a ViewGroup; otherwise
		// loadImage stays null and setPosition does nothing.
		if(containerView instanceof ViewGroup)
		{
			loadImage = (ImageView) findViewById(R.id.load);
			
	        operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.article_loading);
	        LinearInterpolator lin = new LinearInterpolator();
	        operatingAnim.setInterpolator(lin);
	        loadImage.startAnimation(operatingAnim);
		}
	}
	
	/**
	 * Scales dp by display density and adds 0.5 before truncating, which rounds to nearest: 9dp at
	 * density 1.5 is 13.5, giving 14px.
	 */
	public static int dip2px(Context context, float dpValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dpValue * scale + 0.5f);  
    }  
	
	public void setMessage(String message)
	{
		if(msg != null)
		{
			msg.setText(message);
		}
	}
	
	@Override
	public void setPosition(int x, int y) {
		if( loadImage != null ) {
			if( operatingAnim != null ) {
				// Cancels and clears the running animation first, so the freshly loaded one
				// replaces it instead of leaving the old one attached.
				operatingAnim.cancel();
				loadImage.clearAnimation();
			}
			loadImage = (ImageView) findViewById(R.id.load);
			
	        operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.article_loading);
	        LinearInterpolator lin = new LinearInterpolator();
	        operatingAnim.setInterpolator(lin);
	        loadImage.startAnimation(operatingAnim);
		}
	}

}
