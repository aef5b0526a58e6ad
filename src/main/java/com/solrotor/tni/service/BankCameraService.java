/*
 * Opens the bank-card camera screen for the given type, asking for camera permission first when it
 * is missing.
 */
package com.solrotor.tni.service;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.hp.eos.android.conf.CAPManager;
import com.solrotor.tni.camera.CameraBankActivity;

public class BankCameraService {

    public static void openit(String type){
        // Without the permission it only sends the request, with request code 21, and returns; the
        // camera is not opened on that call.
        if(ContextCompat.checkSelfPermission(CAPManager.getCurrentActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(CAPManager.getCurrentActivity(), new String[]{Manifest.permission.CAMERA}, 21);
        } else{
            CameraBankActivity.openCertificateCamera(CAPManager.getCurrentActivity(), 1,type);
        }
    }

}
