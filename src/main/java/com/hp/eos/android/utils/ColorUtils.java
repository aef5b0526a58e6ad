package com.hp.eos.android.utils;

import android.graphics.Color;
import android.util.Log;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

/**
 * Provide utilities to operate the color objects.
 */
public final class ColorUtils {

	/**
	 * Represents the default float value in 'alpha', for no alpha specified.
	 */
	public static final float DEFAULT_ALPHA = Float.NaN;

	private static final String TAG = ColorUtils.class.getSimpleName();

	/**
	 * Retrieve a color value from the color object.
	 * 
	 * @param color
	 *            the color object to parse
	 * @param defaultColor
	 *            the default color to return if the color object can not be
	 *            parsed
	 * @return the color value if the color object can be parsed, otherwise the
	 *         default color value
	 */
	public static int getColorFromObject(Object color, int defaultColor) {
		int result = 0;
		if (color instanceof String) {
			String colorString = ((String) color).trim();
			if (StringUtils.isNotEmpty(colorString)) {
				try {
					result = Color.parseColor(colorString);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Unknown color: " + colorString);
					try {
						// Fallback for numeric strings such as "16711680". The value is read as
						// decimal RGB, any fraction is dropped and alpha is forced to 0xFF, giving
						// 0xFFFF0000. NumberFormatException is an IllegalArgumentException, so
						// non-numeric text reaches the default.
						int clr = new BigDecimal(colorString).intValue();
						clr |= 0xff000000;
						result = clr;
					} catch (IllegalArgumentException e1) {
						Log.w(TAG, "Unknown color: " + colorString);
						result = defaultColor;
					}
				}
			} else {
				result = defaultColor;
			}
		} else if (color instanceof Double) {
			// The double is truncated toward zero. Any alpha bits it carried are then overwritten
			// with full opacity.
			double clr_double = (Double) color;
			int clr_value = ((int) clr_double);
			result = clr_value | 0xFF000000;
		} else if (color instanceof Integer) {
			int clr_value = ((Integer) color);
			result = clr_value | 0xFF000000;
		} else {
			result = defaultColor;
		}
		return result;
	}

	/**
	 * Retrieve a color value from the color object.
	 * 
	 * @param color
	 *            the color object to parse
	 * @param alpha
	 *            the alpha value to combine with the color, between 0.0 and 1.0.
	 * @param defaultColor
	 *            the default color to return if the color object can not be
	 *            parsed
	 * @return the color value with alpha if the color object can be parsed,
	 *         otherwise the default color value
	 */
	public static int getColorFromObject(Object color, float alpha,
			int defaultColor) {
		int colorWithoutAlpha = getColorFromObject(color, defaultColor);
		// NaN (DEFAULT_ALPHA) keeps whatever alpha the single-argument overload produced,
		// including that of defaultColor.
		if (Float.isNaN(alpha)) {
			return colorWithoutAlpha;
		}
		return mergeColor(colorWithoutAlpha, alpha);
	}

	/**
	 * Mix a color value as RGB format and a float value in alpha together.
	 * 
	 * @param color
	 *            the color value
	 * @param alpha
	 *            the alpha value
	 * @return the new ARGB color
	 */
	private static int mergeColor(int color, float alpha) {
		int nativeAlpha = toNativeAlpha(alpha);
		return (color & 0x00ffffff) | (nativeAlpha << 24);
	}

	/**
	 * Convert a float alpha value to an Android native value.
	 */
	public static int toNativeAlpha(float alpha) {
		if (alpha >= 1.0f) {
			return 0xff;
		} else if (alpha <= 0.0f) {
			return 0x00;
		} else {
			// Values strictly between 0 and 1 scale by 256, so 0.5 gives 128. The branches above
			// clamp the ends, so 256 is never returned. NaN fails both comparisons and yields 0.
			return (int) (256 * alpha);
		}
	}

}
