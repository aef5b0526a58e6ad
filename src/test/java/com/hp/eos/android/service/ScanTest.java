package com.hp.eos.android.service;

import static com.solrotor.tni.ui.activity.AppStart.global;
import static com.solrotor.tni.ui.activity.AppStart.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.service.zbar.CameraPreview;
import com.hp.eos.android.service.zbar.FullDialog;
import com.hp.eos.luajava.LuaState;
import com.solrotor.tni.ui.activity.AppStart;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The "zbar" service reads the codes in an image a script hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static final String APP = "Bootstrap";

    @Before
    public void start() throws Exception {
        AppStart.start();
    }

    private static void setImage(String name, Bitmap bitmap) {
        LuaState L = AppStart.lua(APP);
        L.lock();
        try {
            L.pushObject(LuaImage.create(bitmap));
            L.setGlobal(name);
        } finally {
            L.unlock();
        }
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void scanReadsACodeFromTheCameraPreview() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        assertEquals(0, run(APP, "registry.getService('zbar'):scan(function(zbar, symbol) scanned = symbol end)"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FullDialog && dialog.isShowing());
        CameraPreview preview = (CameraPreview) find(dialog.getWindow().getDecorView(), CameraPreview.class);
        // Robolectric's holder has no surface, so surfaceChanged starts no preview: it is done here
        Camera camera = (Camera) field(preview, "camera");
        camera.setPreviewCallback((Camera.PreviewCallback) field(preview, "previewCallback"));
        camera.startPreview();

        // an NV21 frame of the preview size with the code in its luminance plane
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix matrix = new QRCodeWriter().encode("from camera", BarcodeFormat.QR_CODE, size.height, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean black = x < size.height && matrix.get(x, y);
                frame[y * size.width + x] = (byte) (black ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        Map<?, ?> symbol = (Map<?, ?>) global(APP, "scanned");
        assertEquals("from camera", symbol.get("data"));
    }

    @Test
    public void scanImageReadsTheQRCodeAndNothingFromABlankImage() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("hello scan", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap code = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        setImage("code", code);
        setImage("blank", blank);

        assertEquals(0, run(APP, "local zbar = registry.getService('zbar')\n"
                + "found = zbar:scanImage(code)\n"
                + "none = #zbar:scanImage(blank)"));
        Map<?, ?> symbol = (Map<?, ?>) ((List<?>) global(APP, "found")).get(0);
        assertEquals("hello scan", symbol.get("data"));
        assertEquals(0.0, ((Number) global(APP, "none")).doubleValue(), 0);
    }
}
