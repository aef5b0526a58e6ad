/*
 * Stand-in for ZBar (a native barcode scanner), which no registry serves here: it hands the
 * decoding on to ZXing, which reads the same symbols from a greyscale (Y800) frame.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Scans frames for the barcodes and QR codes of the enabled symbologies. As in ZBar, every
 * symbology but ISBN-13 is enabled at first; ISBN-13 reports an EAN-13 of a book (978, 979).
 */
public class ImageScanner {
    /** ZBar's symbology names and type numbers. */
    private static final Map<String, Integer> SYMBOLOGIES = new HashMap<String, Integer>();
    /** The ZBar type number of each format that ZBar has. */
    private static final Map<BarcodeFormat, Integer> TYPES = new EnumMap<BarcodeFormat, Integer>(BarcodeFormat.class);
    /** The settings a string may name. */
    private static final Map<String, Integer> SETTINGS = new HashMap<String, Integer>();

    static {
        symbology("ean8", BarcodeFormat.EAN_8, 8);
        symbology("upce", BarcodeFormat.UPC_E, 9);
        symbology("upca", BarcodeFormat.UPC_A, 12);
        symbology("ean13", BarcodeFormat.EAN_13, 13);
        symbology("i25", BarcodeFormat.ITF, 25);
        symbology("databar", BarcodeFormat.RSS_14, 34);
        symbology("databar-exp", BarcodeFormat.RSS_EXPANDED, 35);
        symbology("codabar", BarcodeFormat.CODABAR, 38);
        symbology("code39", BarcodeFormat.CODE_39, 39);
        symbology("pdf417", BarcodeFormat.PDF_417, 57);
        symbology("qrcode", BarcodeFormat.QR_CODE, 64);
        symbology("code93", BarcodeFormat.CODE_93, 93);
        symbology("code128", BarcodeFormat.CODE_128, 128);
        // Unlike ZBar, which also accepts isbn10, this stub does not register it, so naming it in
        // a setting is refused.
        SYMBOLOGIES.put("isbn13", Symbol.ISBN13);
        SETTINGS.put("enable", Config.ENABLE);
        SETTINGS.put("x-density", Config.X_DENSITY);
        SETTINGS.put("y-density", Config.Y_DENSITY);
    }

    private static void symbology(String name, BarcodeFormat format, int type) {
        SYMBOLOGIES.put(name, type);
        TYPES.put(format, type);
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    private final Set<Integer> enabled = new HashSet<Integer>(TYPES.values());
    private SymbolSet results = new SymbolSet();

    /**
     * Sets a setting of one symbology, or of all when symbol is 0. The densities are taken but
     * change nothing: ZXing itself chooses how many lines it reads.
     */
    public void setConfig(int symbol, int config, int value) {
        if (symbol != 0 && !SYMBOLOGIES.containsValue(symbol)) {
            throw new IllegalArgumentException("unknown symbology " + symbol);
        }
        if (config == Config.ENABLE) {
            Set<Integer> types = symbol == 0 ? new HashSet<Integer>(SYMBOLOGIES.values()) : Collections.singleton(symbol);
            if (value != 0) {
                enabled.addAll(types);
            } else {
                enabled.removeAll(types);
            }
        } else if (config != Config.X_DENSITY && config != Config.Y_DENSITY) {
            throw new IllegalArgumentException("unknown setting " + config);
        }
    }

    /** Applies a setting written as ZBar's "[symbology.]setting[=value]", such as "qrcode.enable=0". */
    public void parseConfig(String config) {
        String[] setting = config.trim().split("\\s*=\\s*", 2);
        int dot = setting[0].indexOf('.');
        Integer symbol = dot < 0 ? Integer.valueOf(0) : SYMBOLOGIES.get(setting[0].substring(0, dot));
        String name = setting[0].substring(dot + 1);
        Integer id = SETTINGS.get(name);
        if (symbol == null || id == null) {
            throw new IllegalArgumentException("unknown configuration: " + config);
        }
        // a value that is no number is refused too (NumberFormatException)
        setConfig(symbol, id, setting.length > 1 ? Integer.parseInt(setting[1]) : 1);
    }

    /** Returns how many symbols were found; getResults() hands them out. */
    public int scanImage(Image image) {
        results = new SymbolSet();
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (Map.Entry<BarcodeFormat, Integer> type : TYPES.entrySet()) {
            if (enabled.contains(type.getValue())) {
                formats.add(type.getKey());
            }
        }
        if (enabled.contains(Symbol.ISBN13)) {
            formats.add(BarcodeFormat.EAN_13);
        }
        if (formats.isEmpty()) {
            return 0;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                image.cropLeft, image.cropTop, image.cropWidth, image.cropHeight, false);
        try {
            for (Result result : new GenericMultipleBarcodeReader(reader)
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints)) {
                int type = typeOf(result.getBarcodeFormat(), result.getText());
                if (enabled.contains(type)) {
                    results.add(new Symbol(result.getText(), type));
                }
            }
        } catch (NotFoundException e) {
            // nothing in this frame
        } finally {
            reader.reset();
        }
        return results.size();
    }

    private int typeOf(BarcodeFormat format, String text) {
        boolean book = text.startsWith("978") || text.startsWith("979");
        return format == BarcodeFormat.EAN_13 && book && enabled.contains(Symbol.ISBN13) ? Symbol.ISBN13 : TYPES.get(format);
    }

    public SymbolSet getResults() {
        return results;
    }

    /**
     * Empty here; ZBar's destroy frees the scanner's native resources.
     */
    public void destroy() {
    }
}
