/*
 * Builds a NinePatchDrawable from a plain bitmap by writing the nine-patch chunk by hand. The
 * chunk has one stretchable column span and one stretchable row span, taken from the given insets.
 * Padding is zero and all nine regions are marked NO_COLOR. The chunk bytes, the bitmap and
 * srcName go straight to the NinePatchDrawable constructor.
 */
package com.hp.eos.android.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stretches an image as a nine-patch: the parts outside the cap insets keep their size, the part
 * between them stretches.
 */
public final class NinePatchBitmapFactory {
    private static final int NO_COLOR = 0x00000001;

    private NinePatchBitmapFactory() {
    }

    /**
     * top and left are the insets from the top and left edges; bottom and right the positions,
     * from the top and left edges, where the fixed bottom and right parts begin.
     */
    public static Drawable createNinePathWithCapInsets(Resources res, Bitmap bitmap, int top, int left, int bottom,
            int right, String srcName) {
        // Size is 4 header bytes, 7 ints, 4 div ints and 9 color ints: 4 + 28 + 16 + 36 = 84
        // bytes. Native order matches the order in which the platform reads the chunk's ints.
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 * 7 + 4 * 4 + 4 * 9).order(ByteOrder.nativeOrder());
        buffer.put((byte) 1); // was deserialized
        buffer.put((byte) 2); // x divs
        buffer.put((byte) 2); // y divs
        buffer.put((byte) 9); // colors
        buffer.putInt(0); // skipped: x divs offset
        buffer.putInt(0); // skipped: y divs offset
        buffer.putInt(0); // padding left
        buffer.putInt(0); // padding right
        buffer.putInt(0); // padding top
        buffer.putInt(0); // padding bottom
        buffer.putInt(0); // skipped: colors offset
        // The x div pair: columns from left up to right stretch. For example, left 10 and right 90
        // on a 100-wide bitmap keep 10 columns fixed on each side.
        buffer.putInt(left);
        buffer.putInt(right);
        // The y div pair does the same for rows, from top up to bottom.
        buffer.putInt(top);
        buffer.putInt(bottom);
        // Two x divs and two y divs cut the image into 3 x 3 = 9 regions, one color entry each.
        for (int i = 0; i < 9; i++) {
            buffer.putInt(NO_COLOR);
        }
        // new Rect() gives empty padding, matching the zero padding written into the chunk.
        return new NinePatchDrawable(res, bitmap, buffer.array(), new Rect(), srcName);
    }
}
