/*
 * A Drawable that paints a bitmap which is either held in memory or decoded from a file on demand
 * through an LRU cache shared by every drawable of the same sandbox. Drawing, tiling and gravity
 * settings live in a RealtimeState ConstantState, which newDrawable hands to new instances so they
 * share one Paint and source. draw calls getBitmap first and skips drawing when it yields null. It
 * then rebuilds the shader if the tile modes changed and either fits the bitmap into a
 * gravity-placed rectangle or fills the destination rectangle with a tiling shader.
 */
package com.hp.eos.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.hp.eos.android.cache.BitmapLruCache;
import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

public class RealtimeDrawable extends Drawable {

	/**
	 * Standard paint flags for drawing the bitmap.
	 */
	private static final int DEFAULT_PAINT_FLAGS = Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG;

	/**
	 * Destination rectangle for drawing, filled by Gravity.apply, by copyBounds, or by the shader
	 * rebuild in draw.
	 */
	private Rect mDstRect = new Rect(); // Gravity.apply() sets this

	/**
	 * Set by setGravity so that the next draw recomputes mDstRect once and then clears it.
	 */
	private boolean mApplyGravity;

	/**
	 * Decode options for files that carry no options of their own; the static block below makes
	 * them purgeable and input-shareable.
	 */
	public static final BitmapFactory.Options options = new BitmapFactory.Options();

	private BitmapLruCache bitmapCache;

	/**
	 * One cache per sandbox, keyed by the sandbox's hashCode, so all drawables of a sandbox share
	 * it; sandboxes with equal hash codes share one cache.
	 */
	public static final HashMap<Integer, BitmapLruCache> bitmpaCaches = new HashMap<Integer, BitmapLruCache>();

	private RealtimeState mState;

	private String currentLoadPath;

	private int destHeight;

	private int destWidth;

	GlobalSandbox globalSandbox;

	static {
		options.inPurgeable = true;
		options.inInputShareable = true;
	}

	/**
	 * Create a drawable wrapping the given bitmap.
	 * 
	 * @param bitmap
	 */
	public RealtimeDrawable(Bitmap bitmap, GlobalSandbox globalSandbox) {
		// With a null bitmap, mState, globalSandbox and bitmapCache stay null, so callers must
		// pass a bitmap for the drawable to be usable.
		if (null != bitmap) {
			this.mState = new RealtimeState(bitmap);
			this.globalSandbox = globalSandbox;
			initBitmapCache(globalSandbox);

		}
	}

	/**
	 * Create a drawable from the bitmap or file path held by the given image.
	 * 
	 * @param img
	 */
	public RealtimeDrawable(LuaImage img, GlobalSandbox globalSandbox) {
		this.mState = new RealtimeState(img);
		this.globalSandbox = globalSandbox;
		initBitmapCache(globalSandbox);

	}

	/**
	 * Used by RealtimeState.newDrawable so that the new drawable shares the same state object.
	 */
	private RealtimeDrawable(RealtimeState state, GlobalSandbox globalSandbox) {
		this.mState = state;
		this.globalSandbox = globalSandbox;
		initBitmapCache(globalSandbox);
	}

	/**
	 * Create a drawable by opening a given file path and decoding the bitmap.
	 * 
	 * @param filePath
	 */
	public RealtimeDrawable(File filePath, GlobalSandbox globalSandbox) {
		this.mState = new RealtimeState(filePath);
		this.globalSandbox = globalSandbox;
		initBitmapCache(globalSandbox);

	}

	/**
	 * Reuses this sandbox's cache, or creates one sized by CAPManager and registers it;
	 * globalSandbox must not be null.
	 */
	public void initBitmapCache(GlobalSandbox globalSandbox) {
		bitmapCache = bitmpaCaches.get(globalSandbox.hashCode());
		if (null == bitmapCache) {
			bitmapCache = new BitmapLruCache(CAPManager.getBitmapCacheSize());
			bitmpaCaches.put(globalSandbox.hashCode(), bitmapCache);
		}
	}

	/**
	 * Returns the in-memory bitmap, or decodes the file through the sandbox
	 * cache; after an OutOfMemoryError the cache is cleared and decoding is
	 * retried once.
	 */
	public Bitmap getBitmap() {
		// An in-memory, unrecycled bitmap always wins over decoding the file.
		if (null != mState.bitmap && !mState.bitmap.isRecycled()) {
			return mState.bitmap;
		}

		// Without per-image options the cache key is the absolute path, passed with the file's
		// lastModified time; a miss or a recycled hit reads the file through FileCache and decodes
		// it with the shared options.
		if (null == mState.opt) {
			Bitmap bitmap = bitmapCache.get(mState.filePath.getAbsolutePath(), (mState.filePath.lastModified()));
			if (null == bitmap || bitmap.isRecycled()) {
				InputStream is = null;
				try {
					is = FileCache.readFileStream(mState.filePath, globalSandbox);
					if (null != is) {
						byte[] data = IOUtils.toByteArray(is);
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
						bitmapCache.put(mState.filePath.getAbsolutePath(), bitmap, mState.filePath.lastModified());
					} else {
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					bitmapCache.evictAll();
					System.gc();
					try {
						is = FileCache.readFileStream(mState.filePath, globalSandbox);
						if (null != is) {
							byte[] data = IOUtils.toByteArray(is);
							bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
							bitmapCache.put(mState.filePath.getAbsolutePath(), bitmap, mState.filePath.lastModified());
						} else {
							return null;
						}
					} catch (Throwable ex) {
						ex.printStackTrace();
					}

				} finally {
					IOUtils.closeQuietly(is);
				}
			}

			return bitmap;
		} else {
			// With per-image options the key appends the width, so "/x/a.png" decoded for width
			// 200 is cached as "/x/a.png200", apart from the full-size entry.
			Bitmap bitmap = bitmapCache.get(mState.filePath.getAbsolutePath() + mState.width, (mState.filePath
					.lastModified()));
			if (null == bitmap || bitmap.isRecycled()) {
				InputStream is = null;
				try {
					is = FileCache.readFileStream(mState.filePath, globalSandbox);
					if (null != is) {
						byte[] data = IOUtils.toByteArray(is);
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, mState.opt);
						bitmapCache.put(mState.filePath.getAbsolutePath() + mState.width, bitmap, mState.filePath
								.lastModified());
					} else {
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					bitmapCache.evictAll();
					System.gc();

					try {
						is = FileCache.readFileStream(mState.filePath, globalSandbox);
						if (null != is) {
							byte[] data = IOUtils.toByteArray(is);
							bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, mState.opt);
							bitmapCache.put(mState.filePath.getAbsolutePath() + mState.width, bitmap, mState.filePath
									.lastModified());
						} else {
							return null;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} finally {
					IOUtils.closeQuietly(is);
				}
			}

			return bitmap;
		}

	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bitmap = getBitmap();
		if (null != bitmap) {
			final RealtimeState state = mState;
			// The shader is rebuilt only after setTileModeXY changed a mode; both null means plain
			// bitmap drawing, otherwise a null axis becomes CLAMP.
			if (state.mRebuildShader) {
				Shader.TileMode tmx = state.mTileModeX;
				Shader.TileMode tmy = state.mTileModeY;

				if (tmx == null && tmy == null) {
					state.mPaint.setShader(null);
				} else {
					state.mPaint.setShader(new BitmapShader(bitmap, tmx == null ? Shader.TileMode.CLAMP : tmx,
							tmy == null ? Shader.TileMode.CLAMP : tmy));
					mDstRect = new Rect(0, 0, destWidth, destHeight);
				}

				state.mRebuildShader = false;
				// After any rebuild, mDstRect takes the drawable's current bounds.
				copyBounds(mDstRect);
			}

			Paint paint = state.mPaint;
			if (paint.getShader() == null) {
				// Gravity places a mState.width by mState.height box inside the bounds; with the
				// default FILL it spans the bounds. Without a pending change the previous mDstRect
				// is reused.
				if (mApplyGravity) {
					Gravity.apply(state.mGravity, mState.width, mState.height, getBounds(), mDstRect);

					mApplyGravity = false;
				}
				canvas.drawBitmap(bitmap, null, mDstRect, paint);
			} else {
				if (mApplyGravity) {
					copyBounds(mDstRect);
					mApplyGravity = false;
				}
				// With a shader the paint fills the rectangle, tiling or clamping the bitmap
				// instead of scaling it.
				canvas.drawRect(mDstRect, paint);
			}
		}
	}

	@Override
	public int getChangingConfigurations() {
		return super.getChangingConfigurations() | mState.mChangingConfigurations;
	}

	@Override
	public final ConstantState getConstantState() {
		// Records the current configuration mask before handing out the shared state.
		mState.mChangingConfigurations = getChangingConfigurations();
		return mState;
	}

	public int getHeight() {
		return mState.height;
	}

	public int getWidth() {
		return mState.width;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
		if (null != this.mState) {
			this.mState.mPaint.setAlpha(alpha);
		}
	}

	/**
	 * Colour filters are ignored.
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	/**
	 * destHeight and destWidth are read only when draw rebuilds the shader.
	 */
	public void setDestHeight(int destHeight) {
		this.destHeight = destHeight;
	}

	public void setDestWidth(int destWidth) {
		this.destWidth = destWidth;
	}

	/**
	 * Stored for callers; nothing in this class reads it.
	 */
	public String getCurrentLoadPath() {
		return currentLoadPath;
	}

	public void setCurrentLoadPath(String currentLoadPath) {
		this.currentLoadPath = currentLoadPath;
	}

	@Override
	public void setDither(boolean dither) {
		mState.mPaint.setDither(dither);
		invalidateSelf();
	}

	public void setGravity(int gravity) {
		// Unchanged gravity is a no-op, so no redraw is requested.
		if (mState.mGravity != gravity) {
			mState.mGravity = gravity;
			mApplyGravity = true;
			invalidateSelf();
		}
	}

	public void setTileModeXY(Shader.TileMode xmode, Shader.TileMode ymode) {
		final RealtimeState state = mState;
		if (state.mTileModeX != xmode || state.mTileModeY != ymode) {
			state.mTileModeX = xmode;
			state.mTileModeY = ymode;
			state.mRebuildShader = true;
			invalidateSelf();
		}
	}

	public void setTileModeX(Shader.TileMode mode) {
		setTileModeXY(mode, mState.mTileModeY);
	}

	public final void setTileModeY(Shader.TileMode mode) {
		setTileModeXY(mState.mTileModeX, mode);
	}

	/**
	 * State shared by every drawable built from it: changing the Paint, gravity or tile modes
	 * through one drawable affects all of them.
	 */
	private class RealtimeState extends ConstantState {
		private final File filePath;

		public BitmapFactory.Options opt;

		private final Bitmap bitmap;

		public final int width;

		public final int height;

		private int mChangingConfigurations;

		int mGravity = Gravity.FILL;
		Paint mPaint = new Paint(DEFAULT_PAINT_FLAGS);
		Shader.TileMode mTileModeX = null;
		Shader.TileMode mTileModeY = null;
		int mTargetDensity = 160;
		boolean mRebuildShader;

		private RealtimeState(Bitmap bit) {
			this.filePath = null;
			this.bitmap = bit;
			width = bit.getWidth();
			height = bit.getHeight();
		}

		/**
		 * Takes the bitmap from getImage only when img.bit is set, and the file only when img.path
		 * is set; width and height come from the image rather than from decoding.
		 */
		private RealtimeState(LuaImage img) {
			if (null != img.bit) {
				this.bitmap = img.getImage();
			} else {
				this.bitmap = null;
			}
			if (null != img.path) {
				this.filePath = new File(img.path);
			} else {
				this.filePath = null;
			}
			this.opt = img.options;
			this.width = img.width;
			this.height = img.height;
			if (null != opt) {
				options.inPurgeable = true;
				options.inInputShareable = true;
			}
		}

		/**
		 * Decodes bounds only, allocating no pixels, to learn the size; per Android, an
		 * undecodable file yields -1 for both.
		 */
		private RealtimeState(File filePath) {
			this.filePath = filePath;
			this.bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath.getAbsolutePath(), options);
			this.width = options.outWidth;
			this.height = options.outHeight;

		}

		private RealtimeState(String path, String dir) {
			this.filePath = new File(path);
			this.bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath.getAbsolutePath(), options);
			this.width = options.outWidth;
			this.height = options.outHeight;

		}

		public int getChangingConfigurations() {
			return mChangingConfigurations;
		}

		/**
		 * The new drawable shares this state and uses the enclosing drawable's sandbox.
		 */
		public Drawable newDrawable() {
			return new RealtimeDrawable(this, globalSandbox);
		}

	}

}
