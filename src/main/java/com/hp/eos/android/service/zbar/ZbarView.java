/*
 * Runs a full-screen camera scan inside a dialog. scan rebuilds the decoder from any queued config
 * strings, opens the camera and puts a CameraPreview under an overlay layer. Each preview frame is
 * rotated when the screen is portrait, cropped by the fractional rect from setCropRect and handed
 * to ZBarDecoder. On the first frame that yields symbols the preview stops and the listener is
 * called, while a one-second autofocus loop runs until previewing is cleared. Dismissing the
 * dialog, directly or through cancle, releases the camera.
 */
package com.hp.eos.android.service.zbar;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.hp.eos.android.conf.CAPManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ZbarView {

	private Camera mCamera;

	private CameraPreview mPreview;
	private CameraManager mCameraManager;
	private Handler autoFocusHandler;

	// 扫码结果的监听器
	public interface ScanListener {
		void scanSuccess(final Object result);

		void scanFail();
	}

	// 扫码结果的监听器
	private ScanListener listener;

	// 识别区域的比例参数
	private RectF rectParam;
	/**
	 * Pixel crop in rotated frame coordinates. It is built from rectParam on the first frame and
	 * then reused, so once scanning has started a later setCropRect does not change it.
	 */
	private RectF mCropRect = null;
	/**
	 * Cleared on release or on a successful decode, and doAutoFocus checks it, so clearing it ends
	 * the focus loop.
	 */
	private boolean previewing = true;
	private FullDialog dialog;
	private FrameLayout mContentView;
	private FrameLayout scanPreviewContent;
	private FrameLayout scanOverlayViewContent;

	ZBarDecoder zBarDecoder;

	public void setOverlayView(View overlayView) {
		scanOverlayViewContent.removeAllViews();
		scanOverlayViewContent.addView(overlayView);
	}

	public ScanListener getListener() {
		return listener;
	}

	public void setListener(ScanListener listener) {
		this.listener = listener;
	}

	/**
	 * 识别的区域
	 * 
	 * 以左上角为（0,0）点 按照比例值传送 其中的四个参数分别是 左、上、右、下 例如：全屏识别 属性值就是 0,0,1,1
	 * 
	 * @param rectParam
	 */
	public void setCropRect(RectF rectParam) {
		this.rectParam = rectParam;

	}

	// 二维码解析器的配置
	ArrayList<String> configs = new ArrayList<String>();

	public ZbarView() {
		Activity act = CAPManager.getCurrentActivity();
		// 全屏的
		mContentView = new FrameLayout(act);
		// 二维码可视区域
		scanPreviewContent = new FrameLayout(act);
		// 截取的区域
		scanOverlayViewContent = new FrameLayout(act);
		// 二维码的可视区域 和 截取的图片的区域
		mContentView.addView(scanPreviewContent);
		// Added after the preview layer, so the overlay view is drawn on top of the camera image.
		mContentView.addView(scanOverlayViewContent);
		zBarDecoder = new ZBarDecoder();
	}

	public void addConfig(String config) {
		configs.add(config);
	}

	/**
	 * Replaces the decoder with a fresh one that has only the constructor's defaults, so configs
	 * that were already applied are dropped as well.
	 */
	public void removeAllConfig() {
		if( zBarDecoder != null){
			zBarDecoder.destory();
			zBarDecoder = null;
		}
		zBarDecoder = new ZBarDecoder();
		configs.clear();
	}

	public void scan() {
		// With no queued configs, the current decoder and whatever it was configured with are
		// kept.
		if (configs.size() > 0) {
			if( zBarDecoder != null){
				zBarDecoder.destory();
				zBarDecoder = null;
			}
			zBarDecoder = new ZBarDecoder();
			for (String config : configs) {
				zBarDecoder.setConfig(config);
			}
		}

		autoFocusHandler = new Handler();
		mCameraManager = new CameraManager(CAPManager.getCurrentActivity());

		try {
			mCameraManager.openDriver();
		} catch (IOException e) {

			e.printStackTrace();
		}
		// Create our Preview view and set it as the content of our activity.
		mCamera = mCameraManager.getCamera();
		mPreview = new CameraPreview(CAPManager.getCurrentActivity(), mCamera, previewCb,
				autoFocusCB);

		scanPreviewContent.removeAllViews();
		previewing = true;
		scanPreviewContent.addView(mPreview);
		// The dialog is built only once; later scans just show it again with the same dismiss
		// listener.
		if (dialog == null) {
			dialog = new FullDialog(CAPManager.getCurrentActivity()); // 全屏的dialog
			dialog.setContentView(mContentView);
			dialog.show();
			// 监听dialog dismiss
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					releaseCamera();

				}
			});
		} else {
			dialog.show();
		}
	}

	/**
	 * Clearing previewing first stops the focus loop, and the preview callback is removed before
	 * the camera is released.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCameraManager.closeDriver();
			mCamera = null;
		}
	}

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing) {
				try {
					// A failure here is ignored, and the loop then ends because autoFocusCB, which
					// reposts the request, is not called.
					mCamera.autoFocus(autoFocusCB);
				} catch (Exception e) {
				}
			}
		}
	};

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {

			// 数据源
			byte[] mData;
			// 获取图片的宽高
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			Camera.Size newSize = size;

			mData = new byte[data.length];

			// 目前暂支持的竖屏方式，将之前的图像转成y面反相

			// 竖屏
			if (CAPManager
					.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				mData = new byte[data.length];
				// Rotates the luminance plane 90 degrees clockwise: source pixel (x, y) lands at
				// row x, column height-1-y of an image that is height pixels wide. For a 4x2
				// frame, (0,0) goes to index 1 and (0,1) to index 0. Only width*height bytes are
				// written.
				for (int y = 0; y < size.height; y++) {
					for (int x = 0; x < size.width; x++)
						mData[(x + 1) * size.height - y - 1] = data[x + y
								* size.width];
				}
				int width = size.width;
				// newSize is the same object as size, so this swap changes size too; it comes
				// after the loop, which still needed the old values.
				newSize.width = size.height;
				newSize.height = width;
			}

			if(mCropRect == null) {
				if( rectParam != null ){
					// Example: rectParam (0.1, 0.2, 0.9, 0.8) on a rotated 480x640 frame gives
					// (48, 128, 432, 512), which ZBarDecoder crops as a 384x384 region at (48,
					// 128).
					mCropRect = new RectF(rectParam.left * newSize.width, rectParam.top * newSize.height, rectParam.right * newSize.width, rectParam.bottom * newSize.height);
				}
			}
			SymbolSet res = decoder(mData, newSize.width, newSize.height);

			if (res != null) {
				// 将相机停止
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				// 将结果交出去
				for (Symbol sym : res) {

					// A new map with keys data and type is made for each symbol, so a frame
					// holding several codes calls scanSuccess several times.
					HashMap<String, Object> resultMap = new HashMap<String, Object>();
					resultMap.put("data", sym.getData());
					resultMap.put("type", sym.getType());
					if (listener != null) {
						listener.scanSuccess(resultMap);
					}
				}

			}
		}
	};

	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Reposts a focus request one second after each focus completes, which forms a loop
			// that doAutoFocus ends once previewing is false.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	// 关闭扫码dialog
	public void cancle() {
		// The dialog is created in scan, so this needs at least one earlier scan call.
		dialog.dismiss();
	}

	public SymbolSet decoder(final byte[] data, int width, int height) {
		return zBarDecoder.decoder(data, width, height, mCropRect);
	}


	private void initCrop() {
		int cameraWidth = mContentView.getResources().getDisplayMetrics().widthPixels;
		int cameraHeight = mContentView.getResources().getDisplayMetrics().heightPixels;

		int previewWidth = mCameraManager.getCameraResolution().y;
		int previewHeight = mCameraManager.getCameraResolution().x;

		// 屏幕的像素
		RectF rect = new RectF(rectParam.left * cameraWidth, rectParam.top * cameraHeight,
				(rectParam.left + rectParam.width()) * cameraWidth,
				(rectParam.top + rectParam.height()) * cameraHeight);

		// 实际裁剪的像素
		Rect rectCrop = new Rect();
		rectCrop.left = (int) rect.left * previewWidth / cameraWidth;
		rectCrop.top = (int) rect.top * previewHeight / cameraHeight;

		rectCrop.right = (int) rect.width() * previewWidth / cameraWidth;
		rectCrop.bottom = (int) rect.height() * previewHeight / cameraHeight;
		mCropRect = new RectF(rectCrop.left, rectCrop.top, rectCrop.left
				+ rectCrop.right, rectCrop.top + rectCrop.bottom);
	}


	/**
	 * Maps a ZBar symbol type to a display label: the two ISBN types share one label, QRCODE and
	 * CODE128 share another, and types not listed in the switch give an empty string.
	 */
	public String GetResultByCode(int CodeType) {
		String Result = "二维码";
		switch (CodeType) {
			case Symbol.ISBN10:
			case Symbol.ISBN13:
				// 国际标准图书编号
				Result = "图书ISBN号";
				break;
			case 38:
				// Codabar
				Result = "条形码";
				break;
			case Symbol.QRCODE:
			case Symbol.CODE128:
				Result = "二维码";
				break;
			default:
				Result = "";
				break;
		}
		return Result;
	}


}
