/*
 * Runs AppStart.start, prints the page container's view tree to standard output and renders that
 * container into a PNG file.
 */
package com.solrotor.tni.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the program, lets it install the built-in apps and open
 * the bootstrap app's first page, prints the page's view tree and saves a screenshot
 * (target/start-screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        CAPActivity activity = AppStart.start();
        View root = activity.findViewById(com.solrotor.tni.R.id.page_container);
        AppStart.dump(root, "");

        // The container must be laid out with a nonzero size by now; Bitmap.createBitmap throws on
        // a zero width or height.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing yields real pixels because the class runs in Robolectric's native graphics mode.
        root.draw(new Canvas(shot));
        // The path is relative to the working directory; a missing target folder makes the stream
        // throw FileNotFoundException.
        File file = new File("target/start-screenshot.png");
        FileOutputStream out = new FileOutputStream(file);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
