/*
 * Turns a gradient description into a Drawable sized to a bounding box. A String of the form type,
 * direction, colors gives a GradientDrawable, but only for type "linear". A Map with type, mode,
 * coordinate and color entries gives a ShapeDrawable on a RectShape, with a LinearGradient shader
 * only when the type is "linear". The private helpers map text to orientations, tile modes and
 * known types, and makeLinear builds the shader. Malformed input generally yields null rather than
 * an exception, though a non-numeric coordinate still throws from Float.parseFloat.
 */
package com.hp.eos.android.utils;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;

import com.hp.eos.android.adapter.ERect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Provide utilities to operate the shape drawables.
 */
public final class GradientUtils {

	private static final String TAG = GradientUtils.class.getSimpleName();

	/**
	 * Returns null for null input, for any type other than String or Map, and for strings or maps
	 * that fail the shape checks below; boundingBox is read only in the Map branch, to scale
	 * coordinates.
	 */
	public static Drawable getGradientDrawableFromObject(Object gradient,
			ERect boundingBox) {
		Drawable result = null;
		if (gradient == null) {
			result = null;
		} else {
			// Orientation like format '<GradientType> <Direction> <Color>
			// <Color> ...' for Gradient Drawable; only linear yields a drawable
			if (gradient instanceof String) {
				String gradientText = ((String) gradient).trim();
				if (StringUtils.isNotEmpty(gradientText)) {
					String[] gradientParts = gradientText.split("\\s+");
					// At least a type, a direction and two colors are needed; "linear top #FF0000
					// #0000FF" has four parts and gives a two-entry color array.
					if (gradientParts.length < 4) {
						return null;
					}

					String gradientType = gradientParts[0];
					String direction = gradientParts[1];
					int[] colors = new int[gradientParts.length - 2];

					for (int i = 0; i < gradientParts.length; ++i) {
						Log.d(TAG, gradientParts[i]);
						if (i >= 2) {
							try {
								// A color that fails to parse leaves its slot at 0, which is fully
								// transparent, and the loop goes on.
								colors[i - 2] = Color.parseColor(gradientParts[i]);
							} catch (IllegalArgumentException e) {
								Log.e(TAG, "Unknown color: " + gradientParts[i]);
							}
						}
					}

					GradientDrawable gradientDrawable = new GradientDrawable(
							getOrientation(direction), colors);

					// The drawable is always built, but it is returned only for "linear"; any
					// other type leaves result null.
					if (gradientType.equalsIgnoreCase("linear")) {
						gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
						result = gradientDrawable;
					}
				}
			} else if (gradient instanceof Map<?, ?>) {
				// Format
				// '{<GradientType>, <Coordinate>, <ShaderTileMode>, <Color>, <Color>, ...
				// }'
				// for Shape Drawable with a non-null Shader
				@SuppressWarnings("unchecked")
				Map<Object, Object> mapParameters = (Map<Object, Object>) gradient;
				// Gradient type
				String gradientType = (String) mapParameters.get("type");
				// An unknown or missing type falls back to "linear"; "sweep" and "radical" are
				// kept but get no shader below.
				if (gradientType != null && getGradientType(gradientType)) {
					// OK
				} else {
					gradientType = "linear";
				}
				// Tile mode
				String tileModeText = (String) mapParameters.get("mode");
				// Missing or unrecognised mode text gives CLAMP.
				Shader.TileMode mode = TileMode.CLAMP;
				if (tileModeText != null) {
					mode = getShaderTileMode(tileModeText);
				}
				// Coordinate
				Object coordinateObj = mapParameters.get("coordinate");
				float[] coordinate = null;
				if (coordinateObj instanceof String) {
					// Format "<x1> <y1> <x2> <y2>"
					String coordinateText = (String) coordinateObj;
					if (coordinateText == null || coordinateText.trim().length() == 0) {
						return null;
					}
					String[] coordinateParts = coordinateText.split("\\s+");
					if (coordinateParts.length != 4) {
						return null;
					}
					// X values at indexes 0 and 2 scale by width and Y values at 1 and 3 by
					// height, so "0 0 1 1" on a 200 by 100 box gives 0, 0, 200, 100.
					coordinate = new float[coordinateParts.length];
					for (int i = 0; i < coordinateParts.length; ++i) {
						if (i == 0 || i == 2) {
							coordinate[i] = Float.parseFloat(coordinateParts[i])
									* boundingBox.width;
						} else {
							coordinate[i] = Float.parseFloat(coordinateParts[i])
									* boundingBox.height;
						}
						Log.d(TAG, "coordinates[i] " + coordinate[i]);
					}

				} else if (coordinateObj instanceof List<?>) {
					@SuppressWarnings("unchecked")
					ArrayList<Object> coordinateParts = (ArrayList<Object>) coordinateObj;
					// The cast assumes the List is an ArrayList; its items are parsed through
					// toString, so numbers and numeric strings both work.
					if (coordinateParts.size() != 4) {
						return null;
					}
					coordinate = new float[coordinateParts.size()];
					for (int i = 0; i < coordinateParts.size(); ++i) {
						if (i == 0 || i == 2) {
							coordinate[i] = Float.parseFloat(coordinateParts.get(i)
									.toString())
									* boundingBox.width;
						} else {
							coordinate[i] = Float.parseFloat(coordinateParts.get(i)
									.toString())
									* boundingBox.height;
						}
						Log.d(TAG, "coordinates[i] " + coordinate[i]);
					}
				}
				// A coordinate of any other type, or none at all, ends with null.
				if (coordinate == null) {
					return null;
				}
				// Colors
				int[] colors = null;
				Object colorObj = mapParameters.get("color");
				if (colorObj instanceof String) {
					// Format "<#RRGGBB or #AARRGGBB> <#RRGGBB or #AARRGGBB>..."
					String colorsText = (String) colorObj;
					if (colorsText == null || colorsText.trim().length() == 0) {
						return null;
					}
					String[] colorParts = colorsText.split("\\s+");
					// Two colors are the least the gradient accepts; an unparseable color leaves 0
					// in its slot.
					if (colorParts.length < 2) {
						return null;
					}
					colors = new int[colorParts.length];
					for (int i = 0; i < colorParts.length; ++i) {
						try {
							colors[i] = Color.parseColor(colorParts[i]);
						} catch (IllegalArgumentException e) {
							Log.e(TAG, "Unknown color: " + colorParts[i]);
						}
						Log.d(TAG, "colors[i] " + Integer.toHexString(colors[i]));
					}
				} else if (colorObj instanceof List<?>) {
					@SuppressWarnings("unchecked")
					ArrayList<Object> colorParts = (ArrayList<Object>) colorObj;
					if (colorParts.size() < 2) {
						return null;
					}
					colors = new int[colorParts.size()];
					for (int i = 0; i < colorParts.size(); ++i) {
						Object colorItem = colorParts.get(i);
						if (colorItem instanceof String) {
							try {
								colors[i] = Color.parseColor(colorParts.get(i)
										.toString());
							} catch (IllegalArgumentException e) {
								Log.e(TAG,
										"Unknown color: " + colorParts.get(i).toString());
							}
						} else if (colorItem instanceof Double) {
							// The Double is truncated to an int, so 255.0 becomes 0xFF and then
							// 0xFF0000FF.
							int clr_value = ((Double) colorItem).intValue();
							Log.d(TAG, "item is Double " + Integer.toHexString(clr_value));
							// Only values up to 0x00FFFFFF are made opaque. Larger values are used
							// exactly as given, including their top byte.
							if (clr_value <= 0x00FFFFFF) {
								clr_value |= 0xFF000000;
							}
							colors[i] = clr_value;
						}
						Log.d(TAG, "colors[i] " + Integer.toHexString(colors[i]));
					}
				}
				// A missing color entry, or one that is neither String nor List, gives null.
				if (colors == null) {
					return null;
				}

				// Types other than "linear" still return this drawable, only without a shader on
				// its paint.
				ShapeDrawable shaderDrawable = new ShapeDrawable(new RectShape());
				Shader shader = null;
				if (gradientType.equalsIgnoreCase("linear")) {
					shader = makeLinear(coordinate, colors, mode);
				}
				if (shader != null) {
					shaderDrawable.getPaint().setShader(shader);
				}
				result = shaderDrawable;
			}
		}
		return result;
	}

	/**
	 * Passes null positions so the colors are spread evenly from the first point to the second.
	 */
	private static Shader makeLinear(float[] coordinate, int[] color, TileMode tileMode) {
		return new LinearGradient(coordinate[0], coordinate[1], coordinate[2],
				coordinate[3], color, null, tileMode);
	}

	/**
	 * Matching ignores case.
	 */
	private static TileMode getShaderTileMode(String tileMode) {
		if (tileMode.equalsIgnoreCase("clamp")) {
			return TileMode.CLAMP;
		}
		if (tileMode.equalsIgnoreCase("repeat")) {
			return TileMode.REPEAT;
		}
		if (tileMode.equalsIgnoreCase("mirror")) {
			return TileMode.MIRROR;
		}
		// default value
		return TileMode.CLAMP;
	}

	/**
	 * return true if a known gradient type is passed in, otherwise false
	 */
	private static boolean getGradientType(String gradientType) {
		// Matching ignores case; any other text, such as "radial", counts as unknown.
		if (gradientType.equalsIgnoreCase("linear")
				|| gradientType.equalsIgnoreCase("sweep")
				|| gradientType.equalsIgnoreCase("radical")) {
			return true;
		}
		return false;
	}

	/**
	 * Names the side the gradient starts from, so "top" runs top to bottom and "bottom-left" runs
	 * to the top right; unknown text gives TOP_BOTTOM.
	 */
	private static Orientation getOrientation(String direction) {
		if (direction.equalsIgnoreCase("top")) {
			return Orientation.TOP_BOTTOM;
		} else if (direction.equalsIgnoreCase("bottom")) {
			return Orientation.BOTTOM_TOP;
		} else if (direction.equalsIgnoreCase("left")) {
			return Orientation.LEFT_RIGHT;
		} else if (direction.equalsIgnoreCase("right")) {
			return Orientation.RIGHT_LEFT;
		} else if (direction.equalsIgnoreCase("top-left")) {
			return Orientation.TL_BR;
		} else if (direction.equalsIgnoreCase("bottom-right")) {
			return Orientation.BR_TL;
		} else if (direction.equalsIgnoreCase("top-right")) {
			return Orientation.TR_BL;
		} else if (direction.equalsIgnoreCase("bottom-left")) {
			return Orientation.BL_TR;
		} else {
			return Orientation.TOP_BOTTOM;
		}
	}
}
