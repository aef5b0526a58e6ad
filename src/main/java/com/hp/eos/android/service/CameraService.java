/*
 * Gets a photo for a page, from the camera or the gallery, and reports the resulting path or a
 * cancel through an OnCapture callback.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.sandbox.PageSandbox;

/**
 * Takes a photo with the camera or picks one from the gallery.
 */
public interface CameraService {
    void takePhotoFromCamera(PageSandbox pageSandbox, OnCapture capture);

    void takePhotoFromPicture(PageSandbox pageSandbox, OnCapture capture);

    void takePhoto(PageSandbox pageSandbox, OnCapture capture);

    /**
     * iscamera picks between the camera and the gallery within a single method.
     */
    void takePhoto(PageSandbox pageSandbox, OnCapture capture, boolean iscamera);

    /** Told the path of the photo, or that none was taken. */
    interface OnCapture {
        void onSuccess(String path);

        void oncancel();
    }
}
