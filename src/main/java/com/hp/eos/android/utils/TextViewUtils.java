/*
 * Measures text with a TextView's own paint and shrinks the view's font one pixel at a time until
 * the text fits a given width or height, then returns the final size in pixels.
 */
package com.hp.eos.android.utils;

import android.graphics.Rect;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import com.hp.eos.android.conf.CAPManager;

public class TextViewUtils {

	/**
	 * Built once at class load from CAPManager's context; the static block below then gives it its
	 * label text.
	 */
	public static final TextView baseTabPageItem = new TextView(CAPManager.getContext());
	private static final String TAG = TextViewUtils.class.getName();

	static {
		baseTabPageItem.setText(CAPManager.getString("tvu_lable_base"));
	}

	public static float getTextViewLength(TextView textView, String text) {
		TextPaint tPaint = textView.getPaint();
		float textLength = tPaint.measureText(text);
		return textLength;
	}

	public static float wrapText(TextView textView, float width) {
		float textLength = TextViewUtils.getTextViewLength(textView, textView.getText().toString());
		if (textLength >= width) {
			// Each pass lowers the size by 1 px and measures again; for example, text 120 px wide
			// at 20 px in a 100 px slot steps down 19, 18, 17 and so on. A length equal to the
			// width still counts as too wide.
			while (textLength >= width) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() - 1);
				textLength = TextViewUtils.getTextViewLength(textView, textView.getText().toString());
			}
		}
		return textView.getTextSize();
	}

	public static float getTextViewHeight(TextView textView, String text) {
		TextPaint paint = textView.getPaint();
		Rect bounds = new Rect();
		// Only the bounds of the first character are measured, so the text must hold at least one
		// character, and that glyph's height stands in for the whole string.
		paint.getTextBounds(text, 0, 1, bounds);
		float textHeight = bounds.height();
		return textHeight;
	}

	public static float wrapTextWithHeight(TextView textView, float height) {
		float textlength = TextViewUtils.getTextViewHeight(textView, textView.getText().toString());
		if (textlength >= height) {
			while (textlength >= height) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() - 1);
				textlength = TextViewUtils.getTextViewHeight(textView, textView.getText().toString());
			}
		}
		return textView.getTextSize();
	}

}
