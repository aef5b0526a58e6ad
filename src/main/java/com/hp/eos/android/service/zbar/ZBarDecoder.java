/*
 * Wraps one ZBar ImageScanner. The constructor sets X and Y density to 3, and setConfig passes
 * further ZBar config strings. decoder scans an 8-bit grayscale Y800 frame, cropped when cropRect
 * is given to its left, top, width and height truncated to int, and returns the symbol set or
 * null.
 */
package com.hp.eos.android.service.zbar;

import android.graphics.RectF;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.SymbolSet;

//条形码识别类 调用Zbar的C函数
public class ZBarDecoder {

	static {
		System.loadLibrary("iconv");
	}

	ImageScanner scanner;

	public void destory(){
		scanner.destroy();
	}
	
	public ZBarDecoder() {
		scanner = new ImageScanner();
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);
	}

	/**
	 * 设置二维码的解析器
	 * 
	 * @param config
	 */
	public void setConfig(String config) {
		scanner.parseConfig(config);
	}


	public SymbolSet decoder(final byte[] data, int width, int height,final RectF cropRect) {
		Image barcode = new Image(width, height, "Y800");
		if (cropRect != null) {
			barcode.setCrop((int) cropRect.left,
					(int) cropRect.top, (int) cropRect.width(),
					(int) cropRect.height());
		}
		
		barcode.setData(data);
		
		int result = scanner.scanImage(barcode);
		// scanImage reports how many symbols were found, so zero yields null rather than an empty
		// set.
		if (result != 0) {
			return scanner.getResults();
		}
		return null;
	}
}
