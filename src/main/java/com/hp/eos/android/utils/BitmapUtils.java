/*
 * Loads bitmaps from files or data URIs and wraps a Bitmap or a RealtimeDrawable in a Drawable
 * laid out by a scale-type string. The recognised types are none, center, fill, fitwidth,
 * fitheight, repeat and clip(...). The three scale methods run the same chain and differ in their
 * defaults and in what the clip branch returns. Sizes in view units are multiplied by
 * ScreenScale's default scale, while clip insets use its image scale.
 */
package com.hp.eos.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.sandbox.meta.ScreenScale;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jivesoftware.smack.util.Base64;

public final class BitmapUtils {

	private final static String TAG = BitmapUtils.class.getSimpleName();
	/**
	 * Matches clip(a), clip(a,b) or clip(a,b,c,d) with optional decimals, where the last two
	 * numbers come only as a pair. Groups 1, 4, 7 and 9 hold the four numbers, which the CLIP_POS
	 * constants name.
	 */
	private static final Pattern PATTERN_CLIP = Pattern
			.compile("clip\\s*\\(\\s*(\\d+(\\.\\d+)?)\\s*(,\\s*(\\d+(\\.\\d+)?))?"
					+ "\\s*(,\\s*(\\d+(\\.\\d+)?)\\s*,\\s*(\\d+(\\.\\d+)?))?\\s*\\)");

	/**
	 * Group 1 is the MIME type, 3 the charset, 4 the ;base64 marker and 5 the payload after the
	 * comma.
	 */
	private static final Pattern PATTERN_DATA_URI = Pattern
			.compile("data:([\\w\\d-]+/[\\w\\d-]+)?(;charset=([\\w-]+))?(;base64)?,(.+)");
	private static final int CLIP_POS_TOP = 1;
	private static final int CLIP_POS_RIGHT = 4;
	private static final int CLIP_POS_BOTTOM = 7;
	private static final int CLIP_POS_LEFT = 9;

	public static Bitmap loadImage(File file) {
		Bitmap bitmap = null;
		// A null, missing or non-regular file gives null without calling the decoder.
		if (file == null || !file.exists() || !file.isFile()) {
			return bitmap;
		}

		bitmap = doLoadImage(file);

		return bitmap;
	}

	private static Bitmap doLoadImage(File file) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes into 32-bit ARGB; BitmapFactory returns null when the file can't be decoded.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPurgeable = true;
		options.inInputShareable = true;

		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return bitmap;
	}

	public static Bitmap loadDataImage(String dataUri) {
		Bitmap bitmap = null;

		Matcher m = PATTERN_DATA_URI.matcher(dataUri);
		if (!m.matches()) {
			return bitmap;
		}

		String base64 = m.group(4);
		String data = m.group(5);
		byte[] byteResult = null;

		// Without ;base64 the payload is percent-decoded: %41 becomes byte 65, and any other char
		// is written as its low byte.
		if (StringUtils.isEmpty(base64)) {
			// 按 URL 编码 (%XX) 解码
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len = data.length();
			int ib = 0;
			for (int i = ib; i < len; i++) {
				char c = data.charAt(i);
				if (c == '%') {
					// A % with fewer than two chars after it ends decoding with null, for example
					// a trailing %4.
					if (len <= i + 2) {
						return bitmap;
					}
					int high = parseHex(data.charAt(i + 1));
					int low = parseHex(data.charAt(i + 2));
					int value = high << 4 | low;
					// parseHex gives -1 for a non-hex digit, and shifting or OR-ing in -1 makes
					// value negative, so %4G gives 64 | -1 = -1 and returns null.
					if (value < 0 || value > 255) {
						return bitmap;
					}
					baos.write(value);
					i += 2;
				} else {
					baos.write(c);
				}
			}

			byteResult = baos.toByteArray();
		} else {
			byteResult = Base64.decode(data);
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPurgeable = true;
		options.inInputShareable = true;

		bitmap = BitmapFactory.decodeByteArray(byteResult, 0, byteResult.length, options);
		return bitmap;
	}

	public static Drawable scaleImage(Bitmap bitmap, String originSrc, String scaleType, int viewWidth, int viewHeight,
			ScreenScale scale) {
		BitmapDrawable drawable = new BitmapDrawable(CAPManager.getResources(), bitmap);
		// The target density equals the bitmap's own, so drawing does not rescale it for the
		// screen density.
		drawable.setTargetDensity(bitmap.getDensity());
		InsetDrawable innerDrawable = null;

		drawable.setGravity(Gravity.TOP | Gravity.LEFT);
		// An empty scale type or a non-positive view size stretches the bitmap over the whole
		// bounds.
		if (scaleType == null || scaleType.length() == 0 || viewWidth <= 0 || viewHeight <= 0) {
			// when scaleType is empty, the inner bitmap fill the parent view.
			drawable.setGravity(Gravity.FILL);
			return drawable;
		}

		// we use local to compatible
		scaleType = scaleType.toLowerCase(Locale.US);

		if (scaleType.equals("none")) {
			drawable.setGravity(Gravity.TOP | Gravity.LEFT);
		} else if (scaleType.equals("center")) {
			drawable.setGravity(Gravity.CENTER);
		} else if (scaleType.equals("fill")) {
			drawable.setGravity(Gravity.FILL);
		} else if (scaleType.equals("fitwidth")) {
			// Example: view 100x200 with default scale 2 gives scaleWidth 200. A 50x30 bitmap then
			// gets scaleHeight 120 and a bottom inset of 400-120=280, so it is stretched to
			// 200x120 at the top and keeps its aspect ratio.
			int scaleWidth = (int) (viewWidth * scale.getDefaultScale());
			// A bitmap that already has the target width is returned with top-left gravity and no
			// inset.
			if (bitmap.getWidth() == scaleWidth) {
				return drawable;
			}
			int scaleHeight = scaleWidth * bitmap.getHeight() / bitmap.getWidth();

			drawable.setGravity(Gravity.FILL);
			innerDrawable = new InsetDrawable(drawable, 0, 0, 0, (int )(viewHeight * scale.getDefaultScale() - scaleHeight));
			return innerDrawable;
		} else if (scaleType.equals("fitheight")) {
			// Mirror of fitwidth: the height is matched and the unused width becomes a right
			// inset.
			int scaleHeight = (int) (viewHeight * scale.getDefaultScale());
			if (bitmap.getHeight() == scaleHeight) {
				return drawable;
			}
			int scaleWidth = scaleHeight * bitmap.getWidth() / bitmap.getHeight();

			drawable.setGravity(Gravity.FILL);
			innerDrawable = new InsetDrawable(drawable, 0, 0, (int )(viewWidth * scale.getDefaultScale() - scaleWidth), 0);
			return innerDrawable;
		} else if (scaleType.equals("repeat")) {
			drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			drawable.setDither(true);
		} else {
			// Types that are neither listed above nor a clip(...) form fall through and keep
			// top-left gravity.
			Matcher m = PATTERN_CLIP.matcher(scaleType);
			if (m.matches()) {
				// Missing numbers take defaults: right and bottom from top, and left from right.
				// So clip(10) gives 10 on every side, and clip(10,20) gives top and bottom 10,
				// right and left 20.
				int top = (int) NumberUtils.toFloat(m.group(CLIP_POS_TOP));
				int right = (int) NumberUtils.toFloat(m.group(CLIP_POS_RIGHT), top);
				int bottom = (int) NumberUtils.toFloat(m.group(CLIP_POS_BOTTOM), top);
				int left = (int) NumberUtils.toFloat(m.group(CLIP_POS_LEFT), right);

				// Insets are multiplied by the image scale and passed as top, left, height minus
				// bottom and width minus right. A 100x60 bitmap with clip(10,20) and image scale 2
				// passes 20, 40, 40 and 60.
				Drawable ninePathDrawable =NinePatchBitmapFactory.createNinePathWithCapInsets(CAPManager.getContext()
						.getResources(), bitmap, (int )(top*scale.getImageScale()),
						 (int )(left*scale.getImageScale()), bitmap.getHeight() - (int )(bottom*scale.getImageScale()), bitmap.getWidth()
						 - (int )(right*scale.getImageScale()), originSrc);
				return ninePathDrawable;
			}
		}
		return drawable;
	}

	public static Drawable scaleImage(RealtimeDrawable bitmap, String scaleType, int viewWidth, int viewHeight,
			ScreenScale scale) {
		Drawable result = bitmap;
		bitmap.setGravity(Gravity.TOP | Gravity.LEFT);
		// The destination size is set before any branch, so every returned drawable carries the
		// scaled view size.
		bitmap.setDestWidth((int) (viewWidth * scale.getDefaultScale()));
		bitmap.setDestHeight((int) (viewHeight * scale.getDefaultScale()));

		if (scaleType == null || scaleType.length() == 0 || viewWidth <= 0 || viewHeight <= 0) {
			// when scaleType is empty, the inner bitmap fill the parent view.
			bitmap.setGravity(Gravity.FILL);
			return bitmap;
		}

		// we use local to compatible
		scaleType = scaleType.toLowerCase(Locale.US);

		if (scaleType.equals("none")) {
			bitmap.setGravity(Gravity.TOP | Gravity.LEFT);
		} else if (scaleType.equals("center")) {
			bitmap.setGravity(Gravity.CENTER);
		} else if (scaleType.equals("fill")) {
			bitmap.setGravity(Gravity.FILL);
		} else if (scaleType.equals("fitwidth")) {
			int scaleWidth = (int) (viewWidth * scale.getDefaultScale());
			// Width and height here come from the RealtimeDrawable itself.
			if (bitmap.getWidth() == scaleWidth) {
				return bitmap;
			}
			int scaleHeight = scaleWidth * bitmap.getHeight() / bitmap.getWidth();

			bitmap.setGravity(Gravity.FILL);
			Drawable innerDrawable = new InsetDrawable(bitmap, 0, 0, 0, (int )((viewHeight * scale.getDefaultScale() - scaleHeight)));
			return innerDrawable;
		} else if (scaleType.equals("fitheight")) {
			int scaleHeight = (int) (viewHeight * scale.getDefaultScale());
			if (bitmap.getHeight() == scaleHeight) {
				return bitmap;
			}
			int scaleWidth = scaleHeight * bitmap.getWidth() / bitmap.getHeight();

			bitmap.setGravity(Gravity.FILL);
			Drawable innerDrawable = new InsetDrawable(bitmap, 0, 0, (int )((viewWidth * scale.getDefaultScale() - scaleWidth)), 0);
			return innerDrawable;
		} else if (scaleType.equals("repeat")) {
			bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			bitmap.setDither(true);
		} else {
			Matcher m = PATTERN_CLIP.matcher(scaleType);
			if (m.matches()) {
				int top = (int) NumberUtils.toFloat(m.group(CLIP_POS_TOP));
				int right = (int) NumberUtils.toFloat(m.group(CLIP_POS_RIGHT), top);
				int bottom = (int) NumberUtils.toFloat(m.group(CLIP_POS_BOTTOM), top);
				int left = (int) NumberUtils.toFloat(m.group(CLIP_POS_LEFT), right);

				Bitmap bitmapBitmap = bitmap.getBitmap();

				// Unlike the Bitmap variant, this passes no source string and stores the result
				// instead of returning early; the other branches return the RealtimeDrawable
				// itself.
				result = NinePatchBitmapFactory.createNinePathWithCapInsets(CAPManager.getContext().getResources(),
						bitmapBitmap, (int )(top*scale.getImageScale()),
						(int )(left*scale.getImageScale()), bitmap.getHeight() - (int )(bottom*scale.getImageScale()), bitmap.getWidth()
								- (int )(right*scale.getImageScale()), null);

			}
		}
		return result;
	}

	public static Drawable scaleImageWidget(Bitmap bitmap, String originSrc, String scaleType, int viewWidth, int viewHeight,
			ScreenScale scale) {

		// Unlike scaleImage, a null type becomes fitwidth, and an empty type or a non-positive
		// view size leaves the bitmap at the top left rather than filling.
		if (scaleType == null) {
			scaleType = "fitwidth";
		}

		BitmapDrawable drawable = new BitmapDrawable(CAPManager.getContext().getResources(), bitmap);
		drawable.setTargetDensity(bitmap.getDensity());
		InsetDrawable innerDrawable = null;

		drawable.setGravity(Gravity.TOP | Gravity.LEFT);
		if (scaleType == null || scaleType.length() == 0 || viewWidth <= 0 || viewHeight <= 0) {
			// when scaleType is empty, the inner bitmap is placed at the top left.
			drawable.setGravity(Gravity.TOP | Gravity.LEFT);
			return drawable;
		}

		// we use local to compatible
		scaleType = scaleType.toLowerCase(Locale.US);

		if (scaleType.equals("none")) {
			drawable.setGravity(Gravity.TOP | Gravity.LEFT);
		} else if (scaleType.equals("center")) {
			drawable.setGravity(Gravity.CENTER);
		} else if (scaleType.equals("fill")) {
			drawable.setGravity(Gravity.FILL);
		} else if (scaleType.equals("fitwidth")) {
			int scaleWidth = (int) (viewWidth * scale.getDefaultScale());
			if (bitmap.getWidth() == scaleWidth) {
				return drawable;
			}
			int scaleHeight = scaleWidth * bitmap.getHeight() / bitmap.getWidth();

			drawable.setGravity(Gravity.FILL);
			innerDrawable = new InsetDrawable(drawable, 0, 0, 0, (int )(viewHeight * scale.getDefaultScale() - scaleHeight));
			return innerDrawable;
		} else if (scaleType.equals("fitheight")) {
			int scaleHeight = (int) (viewHeight * scale.getDefaultScale());
			if (bitmap.getHeight() == scaleHeight) {
				return drawable;
			}
			int scaleWidth = scaleHeight * bitmap.getWidth() / bitmap.getHeight();

			drawable.setGravity(Gravity.FILL);
			innerDrawable = new InsetDrawable(drawable, 0, 0, (int )(viewWidth * scale.getDefaultScale() - scaleWidth), 0);
			return innerDrawable;
		} else if (scaleType.equals("repeat")) {
			drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			drawable.setDither(true);
		} else {
			Matcher m = PATTERN_CLIP.matcher(scaleType);
			if (m.matches()) {
				int top = (int) NumberUtils.toFloat(m.group(CLIP_POS_TOP));
				int right = (int) NumberUtils.toFloat(m.group(CLIP_POS_RIGHT), top);
				int bottom = (int) NumberUtils.toFloat(m.group(CLIP_POS_BOTTOM), top);
				int left = (int) NumberUtils.toFloat(m.group(CLIP_POS_LEFT), right);

				Drawable ninePathDrawable =NinePatchBitmapFactory.createNinePathWithCapInsets(CAPManager.getContext()
						.getResources(), bitmap, (int )(top*scale.getImageScale()),
						 (int )(left*scale.getImageScale()), bitmap.getHeight() - (int )(bottom*scale.getImageScale()), bitmap.getWidth()
						 - (int )(right*scale.getImageScale()), originSrc);
				return ninePathDrawable;
			}
		}
		return drawable;
	}
	
	public static Bitmap resizeImage(Bitmap bitmap, int w, int h) throws Exception {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// 计算宽高缩放率
      float scaleWidht = (float) w / width;
		// Example: 200x100 resized to 50x50 scales by 0.25 and 0.5, and createBitmap applies that
		// matrix to the whole source with filtering.
		float scaleHeight = (float) h / height;
	
		matrix.postScale(scaleWidht, scaleHeight);
		// 创建新的Bitmap对象
		Bitmap newBitmap = Bitmap
				.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return newBitmap;
	}
	


	public static final String createNinePathImage(){
		
		
		return "";
	}

	private static int parseHex(char c) {
		// Returns the value 0 to 15 of a hex digit in either case, or -1 for anything else.
		if (c >= '0' && c <= '9') {
			return (c - '0');
		}
		if (c >= 'a' && c <= 'f') {
			return (c - 'a' + 10);
		}
		if (c >= 'A' && c <= 'F') {
			return (c - 'A' + 10);
		}
		return -1;
	}
}
