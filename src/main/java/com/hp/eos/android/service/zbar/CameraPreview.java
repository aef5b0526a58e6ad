/*
 * A SurfaceView that registers itself for its own surface events and attaches the given camera's
 * preview to the surface. On every size change it restarts the preview with the frame callback and
 * then requests autofocus. It does not own the camera; surfaceDestroyed leaves it untouched.
 */
package com.hp.eos.android.service.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera preview and hands each frame to the preview callback.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
            Camera.AutoFocusCallback autoFocusCb) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCb;
        this.autoFocusCallback = autoFocusCb;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The camera draws its preview into this holder; on IOException the stack trace is
            // printed and no preview appears.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // With no surface yet or no camera there is nothing to restart.
        if (holder.getSurface() == null || camera == null) {
            return;
        }
        // Preview is stopped first so the callback and the restart apply to the surface as it now
        // is.
        camera.stopPreview();
        camera.setPreviewCallback(previewCallback);
        // startPreview also resumes delivery of frames to previewCallback, one call per frame.
        camera.startPreview();
        // autoFocus comes after startPreview because the camera focuses only while the preview
        // runs.
        camera.autoFocus(autoFocusCallback);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
