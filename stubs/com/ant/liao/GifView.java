/*
 * Stand-in for the GifView library (an animated GIF view), which no registry serves here: it
 * plays the GIF with Android's Movie decoder.
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

public class GifView extends View {
    private Movie movie;
    private long start;
    private int showWidth;
    private int showHeight;
    private boolean cover;

    public GifView(Context context) {
        super(context);
    }

    public void setGifImage(InputStream in) {
        movie = Movie.decodeStream(in);
        start = 0;
        cover = false;
        invalidate();
    }

    /** Scales the GIF to this size. */
    public void setShowDimension(int width, int height) {
        showWidth = width;
        showHeight = height;
        invalidate();
    }

    /** Stops on the first frame. */
    public void showCover() {
        cover = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (start == 0) {
            start = now;
        }
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime(cover ? 0 : (int) ((now - start) % duration));
        canvas.save();
        if (showWidth > 0 && showHeight > 0) {
            canvas.scale((float) showWidth / movie.width(), (float) showHeight / movie.height());
        }
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (!cover) {
            invalidate();
        }
    }
}
