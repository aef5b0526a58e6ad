/*
 * Turns a ButtonModel into a RippleButton and keeps the two in sync. onCreateView builds the view
 * once from the model, and the setters write to the model and call reload. onReload then reapplies
 * only the properties whose stableModel copy differs. Clicks and touch down/up run the model's
 * handlers, each of which may be a script string for OSUtils.executeDirect or a LuaFunction. The
 * background is stacked from the inherited colour, gradient, image and border drawables, plus an
 * optional pressed layer that comes either from a default overlay or from an asynchronously loaded
 * touch image.
 */
package com.hp.eos.android.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.IBinder;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.model.ButtonModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.view.RippleButton;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ButtonWidget extends AbstractUIWidget<ButtonModel> implements ButtonWidgetDelegate {

	private RippleButton button;

	public ButtonWidget(ButtonModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	/**
	 * Time in milliseconds of the last accepted click, used by onButtonClick to drop repeat clicks
	 * that arrive within the sandbox's double-click interval.
	 */
	long time = 0;

	@Override
	protected void onCreateView(Context context) {
		button = new RippleButton(context);
		button.setTag("button");
		button.setAllCaps(false);
		button.setGravity(Gravity.CENTER);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setPadding(0, 0, 0, 0);
		if (model.getLabel() != null)
			button.setText(String.valueOf(model.getLabel()));
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					onButtonClick(v);
				} catch (Exception e) {
					Log.e(TAG, "onCreateView");
					e.printStackTrace();
				}
			}
		});
		// Returning false leaves the event unconsumed, so the click listener above still fires
		// after the down/up handlers run.
		button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						onButtonTouchDown();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						onButtonTouchUp();
						break;
					default:
						break;
				}
				return false;
			}
		});

		// The computed font size is scaled by a fixed factor and applied in raw pixels, and
		// onReload repeats the same formula so both paths give the same size.
		float size = calcFontSize(model.getFontSize()) * 0.90909090909091f;
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		String fontName = model.getFontName() ;
		// A widget without its own font name falls back to the page sandbox's font.
		if(StringUtils.isEmpty(fontName)){
			fontName = pageSandbox.getFontName();
		}
		
		if (!StringUtils.isEmpty(fontName))
			button.getPaint().setTypeface(Typeface.create(getFontNameType(fontName), Typeface.NORMAL));

		TextPaint tp = button.getPaint();
		tp.setFakeBoldText(model.isBold());

		// Any align value other than left, center or right keeps the centred gravity set earlier.
		if (model.getAlign() != null) {
			if (model.getAlign().equals("left")) {
				button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			} else if (model.getAlign().equals("center")) {
				button.setGravity(Gravity.CENTER);
			} else if (model.getAlign().equals("right")) {
				button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			}
		}

		if (model.getColor() != null) {
			button.setTextColor(ColorUtils.getColorFromObject(model.getColor(), Color.TRANSPARENT));
		} else {
			button.setTextColor(Color.BLACK);
		}

		if (model.isUnderline()) {
			tp.setUnderlineText(true);
		}
		addlistener();
	}

	@Override
	public void reload() {
		super.reload();

		addlistener();
	}

	public void addlistener() {
		// Enabled state is touched only when the model flags touchDisabled as explicitly set;
		// otherwise whatever state the button has is left alone.
		if (button != null && model.hasTouchDisabled == true) {
			if (model.touchDisabled == true) {
				button.setEnabled(false);
			} else {
				button.setEnabled(true);
			}
		}
	}

	/**
	 * The strings 1 to 5 select the built-in system typefaces, any other name is looked up in the
	 * device service's TYPE_FACES map, and an unknown name gives Typeface.DEFAULT.
	 */
	private static Typeface getFontNameType(String fontName) {
		if ("1".equals(fontName)) {
			return Typeface.DEFAULT;
		} else if ("2".equals(fontName)) {
			return Typeface.DEFAULT_BOLD;
		} else if ("3".equals(fontName)) {
			return Typeface.MONOSPACE;
		} else if ("4".equals(fontName)) {
			return Typeface.SANS_SERIF;
		} else if ("5".equals(fontName)) {
			return Typeface.SERIF;
		}
		Typeface face = LUA_DeviceInfoService.TYPE_FACES.get(fontName);
		if(face!=null){
			return face;
		}
		return Typeface.DEFAULT;
	}

	@Override
	protected void applyBackground(View view) {
		super.applyBackground(view);
		// A string touchImage is loaded asynchronously. On success it is scaled to the current
		// rect and the background is rebuilt so the pressed layer picks it up. With no rect yet,
		// touchDrawable becomes null, so the default overlay is used instead. A failed load
		// changes nothing.
		if ((model.touchImage) instanceof String) {
			if (pageSandbox != null && pageSandbox.getAppSandbox() != null) {
				pageSandbox.getAppSandbox().loadImage(model.touchImage, new DrawableLoadListener() {

					@Override
					public void onSucceed(RealtimeDrawable data) {
						if (currentRect != null) {
							touchDrawable = BitmapUtils.scaleImage(data, model.backgroundScale, (int) currentRect.width, (int) currentRect.height, scale);
						} else {
							touchDrawable = null;
						}
						reloadBackground(innerView());
					}

					@Override
					public void onFailed() {

					}
				});
			} else {
				System.err.println("ERROR: Sandbox is null");
			}
		}

	}

	/**
	 * Scaled pressed-state image set by the load callback in applyBackground, or null while no
	 * touch image has loaded.
	 */
	private Drawable touchDrawable;

	@Override
	protected void reloadBackground(View view) {
		// Layer order is colour, gradient, image, then border, so later entries paint on top. For
		// example, colour plus border gives a two-layer LayerDrawable, while colour alone is used
		// directly.
		List<Drawable> backgrounds = new ArrayList<Drawable>(3);
		if (colorDrawable != null)
			backgrounds.add(colorDrawable);

		if (gradientDrawable != null) {
			backgrounds.add(gradientDrawable);
		}

		if (imageDrawable != null) {
			backgrounds.add(imageDrawable);
		}

		if (borderDrawable != null) {
			backgrounds.add(borderDrawable);
		}

		Drawable d;
		if (backgrounds.size() == 1) {
			d = backgrounds.get(0);
		} else {
			d = new LayerDrawable(backgrounds.toArray(new Drawable[backgrounds.size()]));
		}

		if (!Float.isNaN(model.backgroundAlpha)) {
			d.setAlpha(ColorUtils.toNativeAlpha(model.backgroundAlpha));
		}

		// The pressed layer is appended to the list after d has already been built, so only
		// bgDrawable contains it. d stays the unpressed background passed in the first two
		// argument positions.
		if (model.showsTouch) {
			if(touchDrawable==null){
				ColorDrawable color = new ColorDrawable(0x25000000);

				if (!Float.isNaN(model.backgroundAlpha)) {
					color.setAlpha(ColorUtils.toNativeAlpha(model.backgroundAlpha));
				}
				backgrounds.add(color);

			}else{
			
				if (!Float.isNaN(model.backgroundAlpha)) {
					touchDrawable.setAlpha(ColorUtils.toNativeAlpha(model.backgroundAlpha));
				}
				backgrounds.add(touchDrawable);
			}
			LayerDrawable bgDrawable = new LayerDrawable(backgrounds.toArray(new Drawable[backgrounds.size()]));
			if (model.showsTouchWhenHighlighted) {
				button.setShowsTouchWhenHighlighted(model.showsTouchWhenHighlighted);
				button.setBackgroundDrawable(d);

			} else {
				if (touchDrawable != null) {
					// When a touch image exists, it alone is passed as the third drawable rather
					// than the stacked bgDrawable.
					button.setBackgroundDrawable(d, d, touchDrawable);
				}else{
					button.setBackgroundDrawable(d, d, bgDrawable);
				}
			}
		} else {
			button.setBackgroundDrawable(d);
		}
	}

	private void onButtonClick(View v) {
		// Example: with a 500 ms interval, clicks at 1000 and 1300 ms give 300 < 500, so the
		// second is ignored. An ignored click does not update time, so the next accepted click is
		// measured from 1000.
		if (System.currentTimeMillis() - time < pageSandbox.getButtonDoubleClickTime())
			return;
		time = System.currentTimeMillis();

		// hidden keyboard
		View focusView = ((Activity) v.getContext()).getCurrentFocus();
		if (focusView != null) {
			IBinder window = focusView.getWindowToken();
			if (window != null) {
				InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(window, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		if (model.getOnclick() instanceof String) {
			OSUtils.executeDirect(model.getOnclick(), pageSandbox);
		} else if (model.getOnclick() instanceof LuaFunction) {
			((LuaFunction) model.getOnclick()).executeWithoutReturnValue(this);
		}

	}

	// 按下
	public void onButtonTouchDown() {
		if (model.getOnmousedown() instanceof String) {
			OSUtils.executeDirect(model.getOnmousedown(), pageSandbox);
		} else if (model.getOnmousedown() instanceof LuaFunction) {
			((LuaFunction) model.getOnmousedown()).executeWithoutReturnValue(this);
		}
	}

	// 弹起
	public void onButtonTouchUp() {
		if (model.getOnmouseup() instanceof String) {
			OSUtils.executeDirect(model.getOnmouseup(), pageSandbox);
		} else if (model.getOnmouseup() instanceof LuaFunction) {
			((LuaFunction) model.getOnmouseup()).executeWithoutReturnValue(this);
		}
	}

	@Override
	public View innerView() {
		return button;
	}

	@Override
	public void setOnclick(Object onclickFunction) {

		// The previous click handler is released through OSUtils.unref before being replaced.
		OSUtils.unref(model.onclick);
		model.setOnclick(onclickFunction);
	}

	@Override
	public Object getOnclick() {
		return model.getOnclick();
	}

	@Override
	public Object getLabel() {
		return model.getLabel();
	}

	public Object getOnmousedown() {
		return model.getOnmousedown();
	}

	public void setOnmousedown(Object onmousedown) {
		model.setOnmousedown(onmousedown);
	}

	public Object getOnmouseup() {
		return model.ontouchup;
	}

	public void setOnmouseup(Object onmouseup) {
		model.setOnmouseup(onmouseup);
	}

	@Override
	protected void onReload() {
		// The size is skipped only when both old and new are NaN. If only one is NaN, != is true
		// and the size is reapplied.
		if (!(Float.isNaN(stableModel.fontSize) && Float.isNaN(model.fontSize))) {
			if (stableModel.fontSize != model.fontSize) {
				stableModel.fontSize = model.fontSize;
				float size = calcFontSize(model.getFontSize()) * 0.90909090909091f;
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}

		}
		// These checks compare references, so assigning a new but equal object still counts as a
		// change and reapplies the property.
		if (stableModel.fontName != model.fontName) {
			stableModel.fontName = model.fontName;
			if (model.getFontName() != null) {
				Typeface tf = Typeface.create(getFontNameType(model.getFontName()), Typeface.NORMAL);
				button.setTypeface(tf);
			}
		}
		if (stableModel.label != model.label) {
			stableModel.label = model.label;
			if (model.getLabel() != null) {
				button.setText(String.valueOf(model.getLabel()));
			} else {
				button.setText("");
			}

		}

		if (stableModel.color != model.color) {
			stableModel.color = model.color;
			if (model.getColor() != null) {
				button.setTextColor(ColorUtils.getColorFromObject(model.getColor(), Color.TRANSPARENT));
			} else {
				button.setTextColor(Color.BLACK);
			}

		}

		if (stableModel.bold != model.bold) {
			stableModel.bold = model.bold;
			TextPaint tp = button.getPaint();
			if (model.isBold()) {
				tp.setFakeBoldText(true);
			} else {
				tp.setFakeBoldText(false);
			}
		}

		if (stableModel.align != model.align) {
			stableModel.align = model.align;
			if (model.getAlign() != null) {
				if (model.getAlign().equals("left")) {
					button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				} else if (model.getAlign().equals("center")) {
					button.setGravity(Gravity.CENTER);
				} else if (model.getAlign().equals("right")) {
					button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				}
			}
		}

		if (stableModel.underline != model.underline) {
			stableModel.underline = model.underline;
			TextPaint tp = button.getPaint();
			if (model.underline) {
				tp.setUnderlineText(true);
			} else {
				tp.setUnderlineText(false);
			}
		}
	}

	@Override
	public void setFontSize(float fontSize) {
		model.setFontSize(fontSize);
		reload();
	}

	public void _LUA_setFontSize(Object fontSizeObject) {
		if (fontSizeObject == null) {
			return;
		}
		float fontSize;
		// A Float is used directly. Any other object is parsed from its string form, so an Integer
		// 14 becomes 14.0, and unparseable text such as abc becomes NaN.
		if (fontSizeObject instanceof Float) {
			fontSize = ((Number) fontSizeObject).floatValue();
		} else {
			fontSize = NumberUtils.toFloat(fontSizeObject.toString(), Float.NaN);
		}
		model.setFontSize(fontSize);
		reload();
	}

	@Override
	public float getFontSize() {
		return model.getFontSize();
	}

	public String getFontName() {
		return model.getFontName();
	}

	public void setFontName(String fontName) {
		model.setFontName(fontName);
		reload();
	}

	@Override
	public void setLabel(Object text) {
		// ObjectUtils.equals treats two nulls as equal, so setting the same label or null again
		// skips the reload.
		if (!ObjectUtils.equals(model.getLabel(), text)) {
			model.setLabel(text);
			reload();
		}

	}

	@Override
	public void setColor(Object c) {
		if (!ObjectUtils.equals(model.getColor(), c)) {
			model.setColor(c);
			reload();
		}

	}

	@Override
	public Object getColor() {
		return model.getColor();
	}

	@Override
	public boolean getBold() {
		return model.isBold();
	}

	@Override
	public void setBold(boolean bold) {
		model.setBold(bold);
		reload();
	}

	@Override
	public boolean getUnderline() {
		return model.isUnderline();
	}

	@Override
	public void setUnderline(boolean line) {
		model.setUnderline(line);
		reload();
	}

	@Override
	public String getAlign() {
		return model.getAlign();
	}

	@Override
	public void setAlign(String align) {
		model.setAlign(align);
		reload();
	}

	@Override
	public void release() {

	}

}
