/*
 * Starts the container's camera activity for a bank-card photo and tells it to write the image to
 * a fixed file in the external cache. CAPActivity later reads that same file back through
 * getPhotoFile.
 */
package com.solrotor.tni.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.hp.eos.android.activity.CameraActivity;

import java.io.File;

/**
 * The camera for a bank card: the container's camera, writing the photo to bankcard.jpg in the
 * external cache; the launcher gets the result under REQUEST_BANK_CARD.
 */
public class CameraBankActivity extends CameraActivity {
    public static final int REQUEST_BANK_CARD = 400;

    public static File getPhotoFile(Activity activity) {
        return new File(activity.getExternalCacheDir(), "bankcard.jpg");
    }

    public static void openCertificateCamera(Activity activity, int mode, String type) {
        Intent intent = new Intent(activity, CameraBankActivity.class);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPhotoFile(activity)));
        // The request code is REQUEST_BANK_CARD plus mode, so mode 1 gives 401, the only bank-card
        // code CAPActivity's result handler matches.
        activity.startActivityForResult(intent, REQUEST_BANK_CARD + mode);
    }
}
