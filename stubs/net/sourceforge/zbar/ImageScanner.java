/*
 * Stand-in for ZBar (a native barcode scanner), which no registry serves here: it hands the
 * decoding on to ZXing, which reads the same symbols from a greyscale (Y800) frame.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Scans frames for barcodes and QR codes.
 */
public class ImageScanner {
    private final MultiFormatReader reader = new MultiFormatReader();
    private SymbolSet results = new SymbolSet();

    public void setConfig(int symbol, int config, int value) {
    }

    public int parseConfig(String config) {
        return 0;
    }

    /** Returns how many symbols were found; getResults() hands them out. */
    public int scanImage(Image image) {
        results = new SymbolSet();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                image.cropLeft, image.cropTop, image.cropWidth, image.cropHeight, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            results.add(new Symbol(result.getText(), typeOf(result.getBarcodeFormat(), result.getText())));
        } catch (NotFoundException e) {
            // nothing in this frame
        } finally {
            reader.reset();
        }
        return results.size();
    }

    private static int typeOf(BarcodeFormat format, String text) {
        switch (format) {
            case QR_CODE:
                return Symbol.QRCODE;
            case CODE_128:
                return Symbol.CODE128;
            case EAN_13:
                return text.startsWith("978") || text.startsWith("979") ? Symbol.ISBN13 : Symbol.EAN13;
            default:
                return 0;
        }
    }

    public SymbolSet getResults() {
        return results;
    }

    public void destroy() {
    }
}
