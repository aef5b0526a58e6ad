/*
 * Stand-in for ZBar (a native barcode scanner), which no registry serves here: it hands the
 * decoding on to ZXing, which reads the same symbols from a greyscale (Y800) frame.
 */
package net.sourceforge.zbar;

/**
 * A decoded symbol: its text and its type.
 */
public class Symbol {
    public static final int ISBN10 = 10;
    public static final int ISBN13 = 14;
    public static final int CODE128 = 128;
    public static final int QRCODE = 64;

    /**
     * Unlike ZBar's Symbol, this holds only text and type, no location.
     */
    private final String data;
    private final int type;

    Symbol(String data, int type) {
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public int getType() {
        return type;
    }
}
