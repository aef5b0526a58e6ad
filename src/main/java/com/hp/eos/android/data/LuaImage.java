/*
 * Wraps an Android bitmap for the Lua bridge, either held in memory or read on demand from a file
 * path, and derives thumbnails, screen-sized, scaled, masked and cropped copies, encoded bytes and
 * saved files. Path-based instances read only image bounds at creation, and getImage decodes
 * pixels lazily. When options is set, getImage re-decodes with it on every call; otherwise it
 * reuses the cached bitmap or decodes the whole file. Several derivations recycle this object's
 * bitmap once they hold an independent copy, so the next getImage call decodes again from path.
 * Saving to the photo library runs on background threads behind a storage permission check while
 * the caller waits on this object's monitor.
 */
package com.hp.eos.android.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.PackedArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LuaImage extends AbstractLuaTableCompatible implements LuaTableCompatible {
	public String path;
	/**
	 * Cached decoded pixels; null or recycled means getImage must decode from path again.
	 */
	public Bitmap bit;
	/**
	 * When non-null, getImage ignores the cached bitmap and decodes from path with these options,
	 * typically carrying an inSampleSize.
	 */
	public Options options;
	/**
	 * Width and height are recorded when the object is built and are not refreshed when bit
	 * changes.
	 */
	public int height;
	public int width;
	public LuaImage thumbnail;
	public String _id;
	public String order;
	public String fileNmae;
	public String creationDate;
	public String modificationDate;
	public long size;
	/**
	 * Result of the last photo-library save: the saved file's absolute path, or null on failure or
	 * denial.
	 */
	public String tmpPath;

	/**
	 * Only dates and dimensions go to Lua; nothing in this class assigns the date fields, so they
	 * stay null unless set from outside.
	 */
	public LuaTable toLuaTable() {
		LuaTable tab = new LuaTable();
		tab.map.put("creationDate", creationDate);
		tab.map.put("modificationDate", modificationDate);
		tab.map.put("height", this.height);
		tab.map.put("width", this.width);
		return tab;
	}

	public static LuaImage create(Bitmap bit) {
		LuaImage ret = new LuaImage();
		ret.bit = bit;
		ret.width = bit.getWidth();
		ret.height = bit.getHeight();
		return ret;
	}

	public static LuaImage create(String path) {
		return initByPath(path);
	}

	public File getImageFile() {
		return new File(path);
	}

	/**
	 * inJustDecodeBounds makes decodeFile read only the header, so no pixels load here; an
	 * undecodable file leaves the reported sizes at -1. A path without a parent directory makes
	 * getParentFile return null and throws NullPointerException.
	 */
	public static LuaImage initByPath(String path) {
		LuaImage ret = new LuaImage();
		ret.path = path;

		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		ret.height = opts.outHeight;
		ret.width = opts.outWidth;
		opts.inPreferredConfig = Config.ARGB_8888;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		File f = new File(path);
		ret.fileNmae = f.getName();

		ret.order = f.getParentFile().getName();
		return ret;
	}

	@Override
	public String toString() {
		return "LuaImage [path=" + path + "]" + options;
	}

	public Bitmap getImage() {
		if (options != null) {
			options.inPurgeable = true;
			options.inInputShareable = true;
			try {
				InputStream input = new FileInputStream(new File(path));
				// The empty Rect receives the image's nine-patch padding, if any; options supply
				// the sample size and pixel config.
				bit = BitmapFactory.decodeStream(input, new Rect(), options);
				input.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			if (bit != null && !bit.isRecycled()) {
				return bit;
			} else {
				try {
					InputStream input = new FileInputStream(new File(path));
					// The whole file is read into memory before decoding, so peak memory holds
					// both the file bytes and the bitmap.
					byte[] cache = IOUtils.toByteArray(input);
					bit = BitmapFactory.decodeByteArray(cache, 0, cache.length);
					input.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return this.bit;
	}

	/**
	 * Nulling the field after recycling makes the next getImage decode again from path.
	 */
	public void recycle() {

		if (bit != null && !bit.isRecycled()) {
			bit.recycle();
			bit = null;
		}
	}

	/**
	 * The result is cached in thumbnail, so only the first call does work. A live bitmap is
	 * cropped directly; otherwise a lazy, subsampled decoder is prepared.
	 */
	public LuaImage getThumbnail() {
		if (thumbnail != null) {
			return thumbnail;
		} else if (bit != null && !bit.isRecycled()) {
			Resources res = CAPManager.getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			// Square side is one sixth of the display width, e.g. 1080 px gives 180 x 180.
			int width = dm.widthPixels / 6;
			int height = width;
			// extractThumbnail center-crops and scales to the square; the full bitmap is then
			// recycled, leaving only the thumbnail in memory.
			Bitmap opti = ThumbnailUtils.extractThumbnail(bit, width, height);
			thumbnail = create(opti);
			recycle();
		} else {
			thumbnail = new LuaImage();
			LuaImage lib = thumbnail;

			Options opts = new Options();
			opts.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(path, opts);
			// outWidth goes into actualHeight and outHeight into actualWidth. Each loop pass
			// halves both and stops as soon as one drops below bound. A 4000 x 3000 file with
			// bound 180 ends with inSampleSize 16, decoding about 250 x 187.
			int actualHeight = opts.outWidth;
			int actualWidth = opts.outHeight;
			DisplayMetrics dm = CAPManager.getCurrentActivity().getResources()
					.getDisplayMetrics();
			int widthPixels = dm.widthPixels;
			int bound = widthPixels / 6;
			int inSampleSize = 1;

			while (true) {
				actualHeight /= 2;
				if (actualHeight < bound)
					break;
				actualWidth /= 2;
				if (actualWidth < bound)
					break;
				inSampleSize *= 2;
			}
			// The thumbnail holds no pixels yet; its getImage decodes from the shared path with
			// these options.
			lib.options = new Options();
			lib.options.inSampleSize = inSampleSize;
			lib.path = this.path;
			// A bounds-only decode with inSampleSize already set reports the subsampled size, so
			// width and height match the later real decode.
			lib.options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, lib.options);
			lib.height = lib.options.outHeight;
			lib.width = lib.options.outWidth;
			lib.options.inPurgeable = true;
			lib.options.inInputShareable = true;
			lib.options.inJustDecodeBounds = false;
			// RGB_565 uses two bytes per pixel instead of four and drops alpha.
			lib.options.inPreferredConfig = Config.RGB_565;
			lib.fileNmae = fileNmae;
			lib.order = order;
		}
		return thumbnail;
	}

	public LuaImage getFullScreenImage() {

		Resources res = CAPManager.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();

		int widthPixels = dm.widthPixels;
		int height = dm.heightPixels;

		LuaImage lib = new LuaImage();

		lib._id = this._id;

		Options opts = new Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, opts);
		int actualHeight = opts.outHeight;
		int actualWidth = opts.outWidth;
		// Images narrower than twice the shorter screen side are scaled directly; on 1080 x 1920
		// the bound is 2160.
		int bound = Math.min(widthPixels, height) * 2;

		if (actualWidth < bound || path == null) {
			Bitmap opti = scaleImgFull(getImage(), widthPixels, height);
			LuaImage des = create(opti);
			// createBitmap can hand back the same bitmap when no change is needed, so this bitmap
			// is recycled only when a new one was made.
			if (opti != bit) {
				recycle();
			}
			return des;
		} else {
			int inSampleSize = 1;

			// Halves until either side falls below bound. For 6000 x 4000 with bound 2160, one
			// pass gives 3000 x 2000 and stops with inSampleSize 2.
			while (actualWidth >= bound && actualHeight >= bound) {
				actualWidth /= 2;
				actualHeight /= 2;
				inSampleSize *= 2;
			}
			opts.inSampleSize = inSampleSize;
			// Re-reads only the bounds with the sample size to learn the reduced dimensions; the
			// pixels are decoded later through lib.getImage.
			BitmapFactory.decodeFile(path, opts);
			lib.options = opts;
			opts.inJustDecodeBounds = false;
			lib.path = this.path;
			lib.height = opts.outHeight;
			lib.width = opts.outWidth;
			lib.fileNmae = fileNmae;

			Bitmap opti = scaleImgFull(lib.getImage(), widthPixels, height);
			LuaImage des = create(opti);
			des.path = this.path;
			// Frees the temporary subsampled decode; des keeps only the scaled copy, and this
			// object's bitmap is left untouched on this branch.
			lib.recycle();
			return des;
		}
	}

	/**
	 * Uses the larger of the two ratios so the result covers the whole target while keeping
	 * aspect. For 2000 x 1000 into 1080 x 1920 the scale is 1.92, giving 3840 x 1920.
	 */
	protected Bitmap scaleImgFull(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		Matrix matrix = new Matrix();

		float scale = Math.max((float) newWidth / width, (float) newHeight
				/ height);
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}

	/**
	 * Clearing options switches getImage to the cached-or-full-decode branch, so this same object
	 * then yields the full-resolution image.
	 */
	public LuaImage getFullResolutionImage() {

		options = null;
		return this;
	}

	/**
	 * Encodes as JPEG at quality 100, then Base64 text; returns null when nothing decodes.
	 */
	public String getBase64String() {

		Bitmap bit = getImage();
		if (bit == null) {
			return null;
		}

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bit.compress(CompressFormat.JPEG, 100, bo);
		try {
			String res = new String(Base64.encodeBase64(bo.toByteArray()));
			bo.close();
			return res;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getBase64String(int format) {

		Bitmap bit = getImage();
		if (bit == null) {
			return null;
		}

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bit.compress(CompressFormat.JPEG, 100, bo);
		try {
			String res = new String(Base64.encodeBase64(bo.toByteArray()));
			bo.close();
			return res;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] getPNGData() {

		Bitmap bit = getImage();
		if (bit == null) {
			return null;
		}

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bit.compress(CompressFormat.PNG, 100, bo);
		return bo.toByteArray();
	}

	/**
	 * percent is a 0..1 fraction scaled to JPEG quality and truncated; 0.9 gives 90.
	 */
	public byte[] getJPEGData(float percent) {

		Bitmap bit = getImage();
		if (bit == null) {
			return null;
		}

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bit.compress(CompressFormat.JPEG, (int) (100 * percent), bo);
		return bo.toByteArray();
	}

	public LuaData _LUA_getJPEGData(float percent) {
		return new LuaData(getJPEGData(percent));
	}

	public LuaData _LUA_getPNGData() {
		return new LuaData(getPNGData());
	}

	/**
	 * Reports the recorded fields, not the current bitmap's size.
	 */
	public PackedArray getSize() {
		return new PackedArray(width, height);
	}

	/**
	 * Same decode-or-subsample scheme as getFullScreenImage, but with bound at 1.2 times the
	 * smaller target side, e.g. 200 x 100 gives 120. The width and height from the header are
	 * again read into swapped variables.
	 */
	public LuaImage scale(int swidth, int sheight) {

		LuaImage malooc = new LuaImage();

		malooc._id = this._id;

		Options opts = new Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, opts);
		int actualHeight = opts.outWidth;
		int actualWidth = opts.outHeight;
		int bound = (int) (1.2 * Math.min(swidth, sheight));

		if (actualHeight < bound || path == null) {
			Bitmap opti = scaleImg(getImage(), swidth, sheight);
			LuaImage des = create(opti);
			if (opti != bit) {
				recycle();
			}
			return des;
		} else {
			int inSampleSize = 1;

			// Both sides must stay at or above bound for another halving, so the decode is never
			// smaller than needed for the target.
			while (actualHeight >= bound && actualWidth >= bound) {
				actualWidth /= 2;
				actualHeight /= 2;
				inSampleSize *= 2;
			}
			opts.inSampleSize = inSampleSize;
			BitmapFactory.decodeFile(path, opts);
			malooc.options = opts;
			opts.inJustDecodeBounds = false;
			malooc.path = this.path;
			malooc.height = opts.outHeight;
			malooc.width = opts.outWidth;
			malooc.fileNmae = fileNmae;

			Bitmap opti = scaleImg(malooc.getImage(), swidth, sheight);
			LuaImage des = create(opti);
			des.path = this.path;
			malooc.recycle();
			return des;
		}

	}

	/**
	 * Independent ratios stretch the image to exactly newWidth x newHeight, so aspect ratio is not
	 * kept.
	 */
	protected Bitmap scaleImg(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}

	/**
	 * Output has the foreground's size. This image is drawn first; drawing the foreground with
	 * DST_IN keeps those pixels only where the foreground has alpha, scaled by it. Returns null if
	 * either image fails to decode.
	 */
	public LuaImage mask(LuaImage foreground) {
		Bitmap src = getImage();
		if (src == null) {
			return null;
		}
		Bitmap dst = foreground.getImage();
		if (dst == null) {
			return null;
		}

		Bitmap bmp = Bitmap.createBitmap(dst.getWidth(), dst.getHeight(),
				Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		canvas.drawBitmap(src, 0, 0, null);
		canvas.drawBitmap(dst, 0, 0, paint);
		paint.setXfermode(null);

		LuaImage target = new LuaImage();
		target.bit = bmp;
		target.width = dst.getWidth();
		target.height = dst.getHeight();
		return target;
	}

	/**
	 * A crop rectangle running past the right or bottom edge, or a failed decode, returns this
	 * object itself rather than a copy.
	 */
	public LuaImage crop(int x, int y, int width, int height) {
		LuaImage target = new LuaImage();
		Bitmap bit = getImage();
		if (bit == null
				|| (bit != null && (bit.getWidth() < x + width || bit
						.getHeight() < y + height))) {
			target = this;
			return target;
		} else {
			target = create(Bitmap.createBitmap(bit, x, y, width, height));
			// createBitmap can return the source bitmap itself when the crop covers it whole;
			// otherwise the copy is independent and this object's bitmap is freed.
			if (target.bit != bit) {
				recycle();
			}
			return target;
		}

	}

	/**
	 * Tries to decode first. With no pixels and no options it copies the source file unchanged;
	 * otherwise it writes PNG when type is "png" and JPEG at quality 90 for anything else.
	 */
	public boolean save(String path, String type) {
		if (bit == null || bit.isRecycled()) {
			bit = getImage();
		}
		if (bit == null && options == null) {
			File newFile = new File(this.path);
			if (newFile.exists()) {
				try {
					FileUtils.copyFile(newFile, new File(path));
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				return false;
			}
		} else {
			if (path == null) {
				return false;
			}
			try {
				if ("png".equals(type)) {
					FileUtils.writeByteArrayToFile(new File(path), getPNGData());
				} else {
					FileUtils.writeByteArrayToFile(new File(path),
							getJPEGData(0.9f));
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	public String _LUA_getPath() {
		return path;
	}

	public String getPath() {
		return path;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public String getFileName() {
		return this.fileNmae;
	}

	/**
	 * Format comes from the extension, compared case-insensitively: ".png" writes PNG, anything
	 * else JPEG at quality 90. Returns the path on success and null on null input or write
	 * failure.
	 */
	public String writeToFile(String path) {
		if (path == null) {
			return null;
		}
		try {
			if (path.toLowerCase(Locale.getDefault()).endsWith(".png")) {
				FileUtils.writeByteArrayToFile(new File(path), getPNGData());
			} else {
				FileUtils.writeByteArrayToFile(new File(path), getJPEGData(0.9f));
			}
			return path;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Saves without a Lua callback and returns the saved path or null.
	 */
	public String _COROUTINE_saveIntoPhotoLibrary() {
		return _COROUTINE_saveIntoPhotoLibrary(null);
	}

	/**
	 * The caller holds this monitor while starting the worker, then wait() releases it. The
	 * success paths notify from a fresh thread, which can take the monitor only once wait() has
	 * released it, and the denial path notifies directly.
	 */
	public String _COROUTINE_saveIntoPhotoLibrary(final Object cb) {
		synchronized (LuaImage.this) {
			new Thread() {
				public void run() {
					PermissionHelper helper = new PermissionHelper();
					helper.checkPermission(CAPManager.getCurrentActivity(),
							new PermissionHelper.PermissionHelperListener() {
								@Override
								public void getPermissionSuccess(int requestCode) {
									File photoPath = Environment
											.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
									File baseDir = Environment
											.getExternalStorageDirectory();
									// Without a bitmap or options, the source file is copied as
									// is; otherwise the pixels are re-encoded as PNG.
									if (bit == null && options == null) {
										File from = new File(path);
										try {
											if (!from.exists()) {
												tmpPath = null;
												Log.e("save error", "no path " + path);
												return;
											}
											File newFile;
											// If the public DCIM path is empty, the configured
											// image directory under external storage root is used
											// instead.
											if (TextUtils.isEmpty(photoPath.getAbsolutePath())) {
												newFile = new File(baseDir
														.getAbsoluteFile()
														+ "/"
														+ CAPManager
														.getDefaultConfig()
														.getImagesavedir()
														+ "/"
														+ from.getName());
											} else {
												newFile = new File(photoPath
														.getAbsoluteFile()
														+ "/"
														+ from.getName());
											}
											FileUtils.copyFile(from, newFile);
											CConnectionClient client = new CConnectionClient(
													newFile.getAbsolutePath());
											MediaScannerConnection msc = new MediaScannerConnection(
													CAPManager.getCurrentActivity(),
													client);
											client.setConnection(msc);
											msc.connect();
											tmpPath = newFile.getAbsolutePath();
										} catch (Exception e) {
											e.printStackTrace();
											tmpPath = null;
										} finally {
											new Thread() {
												public void run() {
													synchronized (LuaImage.this) {
														LuaImage.this.notifyAll();
													}
												}
											}.start();
										}
									} else {
										try {
											File to;
											if (TextUtils.isEmpty(photoPath
													.getAbsolutePath())) {
												to = new File(
														baseDir.getAbsoluteFile()
																+ "/"
																+ CAPManager.getDefaultConfig()
																		.getImagesavedir()
																+ "/");
											} else {
												to = new File(photoPath
														.getAbsoluteFile() + "/");
											}
											// createTempFile gives a unique name starting with
											// "hydra" and ending ".png", so repeated saves never
											// overwrite each other.
											File newFile = File.createTempFile(
													"hydra", ".png", to);
											FileUtils.writeByteArrayToFile(newFile,
													getPNGData());
											CConnectionClient client = new CConnectionClient(
													newFile.getAbsolutePath());
											MediaScannerConnection msc = new MediaScannerConnection(
													CAPManager.getCurrentActivity(),
													client);
											client.setConnection(msc);
											msc.connect();
											// connect only starts the scan; the file is already
											// written, so its path is recorded without waiting for
											// the scan.
											tmpPath = newFile.getAbsolutePath();
										} catch (Exception e) {
											e.printStackTrace();
											tmpPath = null;
										} finally {
											new Thread() {
												public void run() {
													synchronized (LuaImage.this) {
														LuaImage.this.notifyAll();
													}
												}
											}.start();
										}
									}
								}

								@Override
								public void getPermissionFail(int requestCode) {
									// On denial nothing is written; tmpPath is cleared and the
									// waiting caller is woken.
									tmpPath = null;
									synchronized (LuaImage.this) {
										LuaImage.this.notifyAll();
									}
								}

							}, PermissionHelper.STORAGE);
				}
			}.start();

			// Block until the permission callback has finished saving.
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A Lua callback receives true when a path was saved and false otherwise.
		if (cb instanceof LuaFunction) {
			((LuaFunction) cb).executeWithoutReturnValue(tmpPath != null);
		}

		return tmpPath;
	}

	/**
	 * setConnection must be called before connect, because the connected callback uses msc to
	 * start the scan.
	 */
	public class CConnectionClient implements
			MediaScannerConnectionClient {

		MediaScannerConnection msc;
		String path;

		public CConnectionClient(String path) {
			this.path = path;
		}

		public void setConnection(MediaScannerConnection msc) {
			this.msc = msc;
		}

		@Override
		public void onMediaScannerConnected() {
			msc.scanFile(path, "image/jpeg");
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			Log.v(TAG, "scan completed");
			// Disconnects once the single file is scanned, so the connection is not left open.
			msc.disconnect();
		}

	}
}
