/*
 * Shows an on/off switch whose background image follows its checked state. The constructor picks
 * the image before the view exists. onCreateView attaches a listener that records each toggle,
 * runs the model's onchange handler and swaps the image. setData and _LUA_setChecked update the
 * model at once and change the view on the UI thread. reloadBackground stacks the color, gradient
 * and image drawables into the switch's backgrounds.
 */
package com.hp.eos.android.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.model.SwitchModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.StateSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;

public class SwitchWidget extends AbstractUIWidget<SwitchModel> {

	private StateSwitch mSwitch;
	
	public SwitchWidget(SwitchModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
		
		// Choosing the image here makes the first background match the initial state.
		Object img = model.getChecked() ? model.getImageOn() : model.getImageOff();
		model.setBackgroundImage(img);
	}

	@Override
	protected void onCreateView(Context context) {
		mSwitch = new StateSwitch(context);
		mSwitch.setChecked(model.getChecked());
		
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// onChange runs first, so the model and the handler see the new state before the
				// background is swapped.
				onChange((ToggleButton)buttonView);
				Object img = isChecked ? model.getImageOn() : model.getImageOff();
				model.setBackgroundImage(img);
				applyBackground(mSwitch);
			}});
	}
	
	/**
	 * The view's context is cast to Activity, so the switch must be created with an activity
	 * context. The keyboard is hidden only when some view has focus and that view has a window
	 * token.
	 */
	private void onChange(ToggleButton btn) {
		Activity parentActivity = (Activity)btn.getContext();
		View focuedView = parentActivity.getCurrentFocus();
		if (null != focuedView) {
			IBinder windowToken = focuedView.getWindowToken();
			if (null != windowToken) {
				InputMethodManager imm = (InputMethodManager) mSwitch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		
		// The model is updated before onchange runs, so the handler reads the new state.
		model.setChecked(mSwitch.isChecked());
		OSUtils.execute(model.onchange, pageSandbox);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void setData(Object data) {
		
		if(data instanceof Map){
			Map<String, Object> datamap = (Map<String, Object>)data;
			Object checked = datamap.get("checked");
			if(checked != null) {
				// Accepts either a Boolean or a string read by BooleanUtils.toBoolean, where true,
				// yes and on count as true regardless of case.
				boolean chk = checked instanceof Boolean ? 
						(Boolean)checked : BooleanUtils.toBoolean(checked.toString());
				model.setChecked(chk);
			}
			
			Object imageOn = datamap.get("imageOn");
			if(imageOn != null) {
				setImageOn(imageOn);
			}
			
			Object imageOff = datamap.get("imageOff");
			if(imageOff != null) {
				setImageOff(imageOff);
			}
			
			
			// The background image follows the updated checked state; the shown switch is
			// updated on the UI thread.
			Object img = model.getChecked() ? model.getImageOn() : model.getImageOff();
			model.setBackgroundImage(img);
			CAPManager.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mSwitch != null) {
						mSwitch.setChecked(model.getChecked());
						applyBackground(mSwitch);
					}
				}});
		}
	}
	
	@Override
	public View innerView() {
		return mSwitch;
	}
	
	/**
	 * Stacks whichever of the color, gradient and image drawables exist, in that order from the
	 * bottom up; the third argument gets the same stack under a translucent dark layer.
	 */
	@Override
    protected void reloadBackground(View v) {
        final List<Drawable> layers = new ArrayList<Drawable>(3);
        if(colorDrawable != null) {
            layers.add(colorDrawable);
        }
        
        if(gradientDrawable != null) {
            layers.add(gradientDrawable);
        }
        
        if(imageDrawable != null) {
            layers.add(imageDrawable);
        }
        
        Drawable off = new LayerDrawable(layers.toArray(new Drawable[layers.size()]));
        Drawable shadow = new ColorDrawable(Color.argb(100, 5, 5, 5));
        Drawable bg = new LayerDrawable(new Drawable[]{off, shadow});
        mSwitch.setBackgroundDrawable(off, off, bg); 
    }
	
	public boolean _LUA_getChecked() {
		return model.getChecked();
	}
	
	public void _LUA_setChecked(final boolean bc) {
		// The model changes at once, so _LUA_getChecked reflects the new value before the UI
		// thread updates the view.
		model.setChecked(bc);
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mSwitch.setChecked(bc);
			}});
	}

	public Object getImageOn() {
		return model.getImageOn();
	}

	/**
	 * Only the model changes; the background is not reapplied until the checked state changes or
	 * setData runs.
	 */
	public void setImageOn(Object imageOn) {
		model.setImageOn(imageOn);
	}

	public Object getImageOff() {
		return model.getImageOff();
	}

	public void setImageOff(Object imageOff) {
		model.setImageOff(imageOff);
	}

	@Override
	public float getAlpha() {
		// always returns alpha zero
		return 0;
	}

	@Override
	public void release() {}
}
