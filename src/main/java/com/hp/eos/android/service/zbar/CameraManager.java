/*
 * Owns one android.hardware.Camera for the scanner. openDriver opens it lazily, getCamera and
 * getCameraResolution read it, and closeDriver drops the reference.
 */
package com.hp.eos.android.service.zbar;

import android.app.Activity;
import android.graphics.Point;
import android.hardware.Camera;

import java.io.IOException;

/**
 * Opens and closes the back camera for scanning.
 */
public class CameraManager {
    private final Activity activity;
    private Camera camera;

    public CameraManager(Activity activity) {
        this.activity = activity;
    }

    public void openDriver() throws IOException {
        // Opening only when none is held lets repeated openDriver calls reuse the same camera.
        if (camera == null) {
            camera = Camera.open();
            // Camera.open() returns null on a device without a back-facing camera; that becomes an
            // IOException.
            if (camera == null) {
                throw new IOException("no camera");
            }
        }
    }

    public Camera getCamera() {
        return camera;
    }

    /** The preview size: x the width, y the height. */
    public Point getCameraResolution() {
        // Needs openDriver first; with no camera held this throws NullPointerException.
        Camera.Size size = camera.getParameters().getPreviewSize();
        return new Point(size.width, size.height);
    }

    public void closeDriver() {
        // Only the reference is cleared, so a later openDriver calls Camera.open() again.
        camera = null;
    }
}
