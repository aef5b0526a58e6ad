/*
 * Stand-in for xUtils' BitmapUtils (an image loader), which no registry serves here. The project
 * only creates it, so it only keeps its context.
 */
package com.lidroid.xutils;

import android.content.Context;

public class BitmapUtils {
    private final Context context;

    public BitmapUtils(Context context) {
        this.context = context;
    }
}
