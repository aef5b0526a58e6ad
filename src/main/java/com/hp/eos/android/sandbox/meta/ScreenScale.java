/*
 * Holds three scale factors and converts between reference units and actual units. Lengths, sizes
 * and rects are multiplied by the default factor with rounding on the way out and divided by it
 * without rounding on the way back, and font sizes use the font factor. Instances come from parse,
 * which reads Properties, or from createScale, and both go through the constructor, which replaces
 * any NaN factor.
 */
package com.hp.eos.android.sandbox.meta;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;

import java.util.Properties;

import org.apache.commons.lang.math.NumberUtils;

public class ScreenScale {

	private static final float DEFAULT_SCALE_VALUE = 1.0f;

	private final float defaultScale;

	private final float fontScale;
	
	private final float imageScale;
	
	public static ScreenScale parse(Properties properties) {
		
		// A missing or unparsable "scale" gives 1.0, and "scale.font" falls back to that scale, so
		// scale=2 alone yields (2, 2, 2); the image factor always equals scale here.
		float scale = NumberUtils.toFloat(properties.getProperty("scale"), 1.0f);
		float fontScale = NumberUtils.toFloat(properties.getProperty("scale.font"), scale);
		float imageScale = scale;
		return new ScreenScale(scale, fontScale, imageScale);

	}

	public static ScreenScale createScale(float defaultScale, float fontScale, float imageScale) {
		return new ScreenScale(defaultScale, fontScale, imageScale);
	}

	private ScreenScale(float defaultScale, float fontScale, float imageScale) {
		if (Float.isNaN(defaultScale)) {
			this.defaultScale = DEFAULT_SCALE_VALUE;
		} else {
			this.defaultScale = defaultScale;
		}
		// font scale and image scale will use the default scale if they are not
		// set.
		if (Float.isNaN(fontScale)) {
			this.fontScale = this.defaultScale;
		} else {
			this.fontScale = fontScale;
		}
		if (Float.isNaN(imageScale)) {
			this.imageScale = this.defaultScale;
		} else {
			this.imageScale = imageScale;
		}
	}

	public float getDefaultScale() {
		return defaultScale;
	}

	public float getFontScale() {
		return fontScale;
	}

	public float getImageScale() {
		return imageScale;
	}

	public int getActualLength(float refValue) {
		// Rounds half up: 11 at 1.5 gives 16.5, plus 0.5 is 17; 10.3 gives 15.45, plus 0.5 is
		// 15.95, floored to 15.
		return (int) Math.floor(refValue * defaultScale + 0.5);
	}

	public float getRefLength(float actualLength) {
		return actualLength / defaultScale;
	}

	public ESize getActualSize(ESize refSize) {
		return new ESize(getActualLength(refSize.width), getActualLength(refSize.height));
	}

	public ESize getRefSize(ESize refSize) {
		return new ESize(getRefLength(refSize.width), getRefLength(refSize.height));
	}
	
	public ERect getActualRect(ERect refRect) {
		return new ERect(getActualLength(refRect.x), getActualLength(refRect.y), getActualLength(refRect.width),
				getActualLength(refRect.height));
	}	

	public ERect getRefRect(ERect refRect) {
		return new ERect(getRefLength(refRect.x), getRefLength(refRect.y), getRefLength(refRect.width),
				getRefLength(refRect.height));
	}	

	public float getFontSize(float refFontSize) {
		return refFontSize * fontScale;
	}	
}
