/*
 * Stand-in for ZBar (a native barcode scanner), which no registry serves here: it hands the
 * decoding on to ZXing, which reads the same symbols from a greyscale (Y800) frame.
 */
package net.sourceforge.zbar;

/**
 * A greyscale frame and the part of it to scan.
 */
public class Image {
    final int width;
    final int height;
    int cropLeft;
    int cropTop;
    int cropWidth;
    int cropHeight;
    byte[] data;

    /**
     * Unlike ZBar, which records the format, this ignores it and always reads greyscale.
     */
    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.cropWidth = width;
        this.cropHeight = height;
    }

    public void setCrop(int x, int y, int w, int h) {
        cropLeft = x;
        cropTop = y;
        cropWidth = w;
        cropHeight = h;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
