/*
 * Stand-in for ZBar (a native barcode scanner), which no registry serves here: it hands the
 * decoding on to ZXing, which reads the same symbols from a greyscale (Y800) frame.
 */
package net.sourceforge.zbar;

public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
