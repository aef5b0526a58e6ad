/*
 * Shows an image for a widget model, in a plain ImageView or in a GifView, inside a frame layout.
 * reloadSRC looks at the model source: a string ending in .gif goes to the GifView, downloaded to
 * a cache first when it starts with http. Other strings and LuaImage values load through the app
 * sandbox, with an optional placeholder shown meanwhile, and a Bitmap is used as it is. Every
 * bitmap that arrives goes through reloadImage into originalImage, and updateImageFrame scales it
 * to the current rect and sets it on the view. The isload flag keeps a late placeholder from
 * covering the real image, and onReload loads again only when src or scale changed.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ant.liao.GifView;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.image.ImageLoader;
import com.hp.eos.android.model.ImageModel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.view.EOSLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ImageWidget extends AbstractUIWidget<ImageModel> implements ImageWidgetDelegate {
	
	protected static final String TAG = ImageWidget.class.getSimpleName();

	/**
	 * The container whose child is swapped between imageView and gifView depending on the source
	 * type.
	 */
	FrameLayout content;
	private GifView gifView;
	private ImageView imageView;
	/**
	 * The last unscaled bitmap delivered; updateImageFrame builds a scaled drawable from it on
	 * every frame change.
	 */
	private Bitmap originalImage;
	FrameLayout.LayoutParams layoutparams;
	/**
	 * Reset to false by each reloadSRC and set to true when the real source arrives. Placeholder
	 * callbacks return early once it is true.
	 */
	boolean isload;
	
	/**
	 * Stops onDraw from starting another reload while one is pending for a recycled bitmap.
	 * updateImageFrame clears it once a new image is applied.
	 */
	public boolean isReLoading = false;
	public ImageWidget(ImageModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	protected void onCreateView(Context context) {
		content = new EOSLayout(context);
		// The content is clickable only when the model has a touch setting and that setting is not
		// disabled; otherwise it is never clickable.
		if (model.isHasTouchDisabled())
			content.setClickable(model.isTouchDisabled() ? false : true);
		else {
			content.setClickable(false);
		}
		imageView = new ImageView(context){

			@Override
			public void setImageBitmap(Bitmap bm) {
				super.setImageBitmap(bm);
			}

			@Override
			protected void onDraw(Canvas canvas) {
				// a recycled bitmap cannot be drawn, so load the source again
				if (null!=originalImage && originalImage.isRecycled()) {
					// The recycled bitmap is detached so it is not drawn, and nothing is drawn
					// this frame; the reload fills the view later.
					super.setImageBitmap(null);

					if(!isReLoading){
						originalImage = null;
						isReLoading = true;
						reloadSRC();
					}

				}else
					super.onDraw(canvas);
			}

		};
		layoutparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		content.addView(imageView, layoutparams);
		// The first load can only start once imageView exists, because reloadSRC writes to it.
		reloadSRC();
	}

	@Override
	public View innerView() {
		return content;
	}
	
	@Override
	public void onDestroy() {
		try {
			if (gifView != null) {
				ViewGroup p = (ViewGroup) gifView.getParent();
				// gifView is removed and cleared only while it still has a parent; showCover is
				// called before it is detached.
				if (p != null) {
					gifView.showCover();
					p.removeView(gifView);
					gifView = null;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		if (imageView != null) {
			imageView.setImageBitmap(null);
			imageView.setBackgroundResource(0);
		}

		if (model.getSrc() instanceof LuaImage) {
			LuaImage src = (LuaImage) model.getSrc();
			
			// Only a LuaImage with no path and a live bitmap has that bitmap recycled; one with a
			// path is left as is.
			if (src.path == null && src.bit != null && !src.bit.isRecycled()) {
				src.bit.recycle();
			}
		}
		
		originalImage = null;
		super.onDestroy();
	}

	private void loadGif(File src) {
		try {
			FileInputStream ins = new FileInputStream(src);
			gifView.setGifImage(ins);
			// Any existing child is replaced, so the GIF is the only view shown.
			content.removeAllViews();
			content.addView(gifView, layoutparams);
			// Before the first layout rect can be null; applyViewFrame sets the show size later.
			if (null != rect)
				gifView.setShowDimension((int) rect.width, (int) rect.height);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		Log.d("imagewidget", "------------->load gif");

	}

	private void reloadSRC() {
		isload = false;
		final Object src = model.getSrc();
		if (null == src)
			return;
		
		imageView.setImageBitmap(null);

		if (src instanceof String) {
			String sr = (String) src;
			// An empty string removes every child, so the widget shows nothing.
			if (StringUtils.isEmpty(sr)) {
				content.removeAllViews();
				return;
			}

			if (StringUtils.endsWithIgnoreCase(sr, ".gif")) {
				gifView = new GifView(imageView.getContext());
				if (sr.startsWith("http")) {

					// The download callback can come from another thread, so loadGif is posted to
					// the UI thread.
					ImageLoader.loadFile(sr,
							pageSandbox.getAppSandbox().getDataFile("imageCache"),
							new ImageLoader.FileCallBack() {
								@Override
								public void onLoaded(final File data) {
									CAPManager.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											loadGif(data);
										}
									});
								}
							}, pageSandbox.getGlobalSandbox());

				} else {
					File fs = pageSandbox.resolveFile(sr);
					loadGif(fs);
				}
			} else {
				
				content.removeAllViews();
				content.addView(imageView, layoutparams);
				
				// show the placeholder while the image is not loaded yet
				if (pageSandbox.resolveFile(model.getPlaceholder()) != null) {
					// The placeholder loads only when its file resolves and the real source is not
					// already loaded. Its result is dropped if the real image arrived first or the
					// placeholder path has changed.
					if(!pageSandbox.getAppSandbox().isloadImage(sr))
						 pageSandbox.getAppSandbox().loadImage(model.getPlaceholder(), new DrawableLoadListener() {
							
							@Override
							public void onSucceed(RealtimeDrawable drawable) {
								if(isload) return;
								if (model.getPlaceholder().equals(drawable.getCurrentLoadPath())) {
									reloadImage(drawable.getBitmap());
								}
							}
							
							@Override
							public void onFailed() {
								
							}
						});
					} 

				 pageSandbox.getAppSandbox().loadImage(sr, new DrawableLoadListener() {

					  @Override
					  public void onSucceed(RealtimeDrawable drawable) {
						  // The result applies only if the model still holds the path this
						  // drawable was loaded from, so a load from an older src is ignored.
						  if(null!=model.getSrc() && model.getSrc().equals(drawable.getCurrentLoadPath())){
							  isload = true;
							  reloadImage(drawable.getBitmap());
						  }
					  }

					  @Override
					  public void onFailed() {

					  }
				  });
			}
		} else if (src instanceof LuaImage) {
			
			// show the placeholder while the image is not loaded yet
			if (pageSandbox.resolveFile(model.getPlaceholder()) != null) {
				pageSandbox.getAppSandbox().loadImage(model.getPlaceholder(), new DrawableLoadListener() {
										
										@Override
										public void onSucceed(RealtimeDrawable drawable) {
											if(isload) return;
											reloadImage(drawable.getBitmap());
										}
										
										@Override
										public void onFailed() {
											
										}
									});
			} 
			
			LuaImage imgdata = (LuaImage) src;
			// A LuaImage loads asynchronously when it has a path or no usable bitmap; otherwise
			// its bitmap is applied at once.
			if (imgdata.path!=null || imgdata.bit==null || imgdata.bit.isRecycled()) {
				AppSandbox.loadImage(imgdata, new DrawableLoadListener() {

									@Override
									public void onSucceed(RealtimeDrawable drawable) {
										isload = true;
										reloadImage(drawable.getBitmap());
									}

									@Override
									public void onFailed() {

									}
								}, pageSandbox.getGlobalSandbox());
			}
			else {
				reloadImage(imgdata.getImage());
			}
		} else if (src instanceof Bitmap) {
			if (null != src) {
				Bitmap bitmap = (Bitmap) src;
				if (!bitmap.isRecycled()) {
					reloadImage(bitmap);
				}
			}
		}
	}

	@Override
	public void onReload() {
		boolean fire = false;
		// The check is a reference comparison first, then equals. The stable model is updated so
		// the next reload compares against the values now applied.
		if (stableModel.src != model.src && !ObjectUtils.equals(stableModel.src, model.src)) {
			stableModel.src = model.src;
			fire = true;
		}
		if (stableModel.scale != model.scale && !ObjectUtils.equals(stableModel.scale, model.scale)) {
			stableModel.scale = model.scale;
			fire = true;
		}
		
		// reload the image when src or scale changed
		if (fire) {
			reloadSRC();
		}
	}

	@Override
	public Bitmap getImage() {
		return originalImage;
	}

	@Override
	public LuaImage _LUA_getImage() {
		// Each call wraps the current bitmap in a new LuaImage and returns null before any image
		// has loaded.
		return originalImage == null ? null : LuaImage.create(originalImage);
	}

	private void reloadImage(Bitmap image) {
		originalImage = image;
		updateImageFrame();
	}

	@Override
	protected void applyViewFrame(View view, ERect r) {
		super.applyViewFrame(view, r);
		// The image is rescaled to the new frame. The GIF size is updated only when the source
		// string ends in .gif.
		updateImageFrame();
		final Object src = model.getSrc();
		if(null!=gifView && null != src &&StringUtils.endsWithIgnoreCase(src.toString(), ".gif"))
		gifView.setShowDimension((int)r.width, (int)r.height);
	}

	private void updateImageFrame() {
		ERect rect = getCurrentRect();
		// If any condition fails, nothing happens now; the image is applied on a later frame
		// change or load.
		if (null != originalImage && rect != null && null!=pageSandbox && null!=pageSandbox.getAppSandbox() && null!=imageView && !isDestory()) {
			isReLoading = false;
			// Scaling uses the model's scale string, the rect size truncated to int and the app
			// sandbox scale.
			final Drawable dr = BitmapUtils.scaleImageWidget(originalImage, null, model.getScale(), (int) rect.width, (int) rect.height, pageSandbox.getAppSandbox().scale);
			// NaN alpha means no alpha is set, so the drawable keeps its own.
			if (!Float.isNaN(model.getAlpha()))
				dr.setAlpha(ColorUtils.toNativeAlpha(model.getAlpha()));

			// View calls must run on the main thread, so from other threads the drawable is posted
			// to imageView.
			if (CAPManager.isMainThread())
				imageView.setImageDrawable(dr);
			else {
				imageView.post(new Runnable() {
					public void run() {
						imageView.setImageDrawable(dr);
					}
				});
			}

			int gravity = Gravity.TOP | Gravity.LEFT;
			if (dr instanceof BitmapDrawable) {
				BitmapDrawable bdr = (BitmapDrawable) dr;
				gravity = bdr.getGravity();
				// A drawable with gravity 0 gets top-left gravity, both here and on the drawable
				// itself.
				if(gravity==0){
					gravity = Gravity.TOP | Gravity.LEFT;
					bdr.setGravity(gravity);
				}
			}

			if ((gravity & 0x77) > 0)
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			else {
				int vgravity = (gravity & 0x70);
				int hgravity = (gravity & 0x07);
				int paddingTop = 0, paddingRight = 0;
				if (hgravity == Gravity.TOP) {
					paddingTop = Math.max(0, (int) rect.height - originalImage.getHeight());
				}
				if (vgravity == Gravity.LEFT) {
					paddingRight = Math.max(0, (int) rect.width - originalImage.getWidth());
				}
				// Padding goes only on the right and bottom edges, which pins the image to the
				// top-left of the view.
				imageView.setPadding(0, 0, paddingRight, paddingTop);
			}
		}
	}

	@Override
	@UIThread
	public void setSrc(Object src) {
		// The model is updated before reload so the reload works from the new source.
		model.setSrc(src);
		reload();
	}

	@Override
	@UIThread
	public void setScale(String scale) {
		model.setScale(scale);
		reload();
	}

	@Override
	public String getImageBase64String() {
		Bitmap image = this.getImage();
		if(null!=image){
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			// The current bitmap is encoded as JPEG at quality 0 and then as Base64; the result is
			// null when no image is loaded.
			image.compress(Bitmap.CompressFormat.JPEG , 0, baos);
			byte[] encodeBase64 = Base64.encodeBase64(baos.toByteArray());
			return new String(encodeBase64);
		}
		return null;
	}
	@Override
	@UIThread
	public void setData(Object imagedata) {
		// Only String and LuaImage values are stored in the model; any other type is ignored.
		if (imagedata instanceof String)
			model.setSrc((String) imagedata);
		else if (imagedata instanceof LuaImage)
			model.setSrc(imagedata);
	}

	@Override
	public void setImage(LuaImage luaImage) {
		// The file is decoded on the calling thread. An OutOfMemoryError is logged and leaves the
		// current image unchanged.
		File file = luaImage.getImageFile();
		if (file != null && file.exists() && file.isFile()) {
			try {
				this.reloadImage(BitmapFactory.decodeFile(file.getAbsolutePath()));
			} catch (OutOfMemoryError e) {
				Log.e(TAG, e.getLocalizedMessage() + " - Unable to load image from: " + file);
			}
		}
	}
	
	@Override
	public Object getSrc() {
		return model.getSrc();
	}

	@Override
	public String getScale() {
		return model.getScale();
	}

	@Override
	public String getPlaceholder() {
		return model.getPlaceholder();
	}
	public void setPlaceholder(String imagepath){
		model.setPlaceholder(imagepath);
	}

	@Override
	public void release() {
		
	}
}
