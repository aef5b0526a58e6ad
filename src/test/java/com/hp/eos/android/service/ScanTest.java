/*
 * Drives the scripts' "zbar" scanner under Robolectric and reads results back from globals that
 * the script callbacks set. The camera tests run a script that opens a FullDialog holding a
 * CameraPreview. They then push hand-built NV21 frames into that preview's camera. startScan must
 * come first, because showFrame only reaches the scanner through the preview callback that
 * startScan installs. The image test instead writes PNGs into the app's data folder, which the
 * script loads through the "image" service before calling scanImage.
 */
package com.hp.eos.android.service;

import static com.solrotor.tni.ui.activity.AppStart.global;
import static com.solrotor.tni.ui.activity.AppStart.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.hp.eos.android.service.zbar.CameraPreview;
import com.hp.eos.android.service.zbar.FullDialog;
import com.solrotor.tni.ui.activity.AppStart;

import java.io.File;
import java.io.FileOutputStream;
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
 * The "zbar" service reads the codes of the camera preview and of an image a script hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Scripts are run and globals read in this app's sandbox, so run and global must both be given
     * the same name.
     */
    private static final String APP = "Bootstrap";

    /**
     * A fresh AppStart before every test keeps one test's globals from reaching the next. The
     * camera permission is granted on the new application so the scanner is not refused the
     * camera.
     */
    @Before
    public void start() throws Exception {
        AppStart.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    }

    /**
     * Only fields declared on the object's own class are found, not inherited ones. A wrong name
     * throws NoSuchFieldException and fails the test.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** Runs the script that starts the scan; returns the camera of the scanner's dialog, previewing. */
    private static Camera startScan(String script) throws Exception {
        // A non-zero result from run fails the test before any dialog is looked for.
        assertEquals(0, run(APP, script));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The newest dialog must be the scanner's FullDialog and already showing; any other dialog
        // fails here.
        assertTrue(dialog instanceof FullDialog && dialog.isShowing());
        // Takes the first view under the dialog's decor view that is a CameraPreview.
        CameraPreview preview = (CameraPreview) AppStart.find(dialog.getWindow().getDecorView(), CameraPreview.class::isInstance);
        // Robolectric's holder has no surface, so surfaceChanged starts no preview: it is done here
        Camera camera = (Camera) field(preview, "camera");
        // Installs the preview's own callback, so frames handed to the shadow camera reach the
        // scanner the same way preview frames would.
        camera.setPreviewCallback((Camera.PreviewCallback) field(preview, "previewCallback"));
        camera.startPreview();
        return camera;
    }

    /** Hands the camera an NV21 frame whose luminance shows the code upright on the portrait screen. */
    private static void showFrame(Camera camera, String text, BarcodeFormat format) throws Exception {
        // The code is drawn as a square whose side is the preview height, so it still fits once
        // the frame is turned a quarter.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new MultiFormatWriter().encode(text, format, size.height, size.height);
        // NV21 is a full-size luminance plane followed by a half-size chroma plane, so a 640 x 480
        // preview needs 640 * 480 * 3 / 2 = 460800 bytes. Only the luminance plane is written; the
        // chroma bytes stay 0.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // the scanner turns the frame a quarter clockwise: (x, y) shows at (height - 1 - y, x)
                boolean black = x < code.getHeight() && code.get(size.height - 1 - y, x);
                // Luminance 0 is black and 255 is white. The cast turns 255 into -1, which is the
                // same bit pattern in a signed byte.
                frame[y * size.width + x] = (byte) (black ? 0 : 255);
            }
        }
        // Robolectric's shadow camera hands this frame to the installed preview callback.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void scanReadsACodeFromTheCameraPreviewWithItsType() throws Exception {
        // The callback stores the symbol table in a global, which global returns to Java as a Map.
        Camera camera = startScan("registry.getService('zbar'):scan(function(zbar, symbol) scanned = symbol end)");
        showFrame(camera, "A40156B", BarcodeFormat.CODABAR);
        Map<?, ?> symbol = (Map<?, ?>) global(APP, "scanned");
        // Codabar's start and stop characters A and B are not part of the data, so "A40156B" reads
        // as "40156".
        assertEquals("40156", symbol.get("data"));
        // ZBar's Codabar, as ZbarView knows it
        assertEquals(38.0, ((Number) symbol.get("type")).doubleValue(), 0);
    }

    @Test
    public void settingsChooseTheSymbologiesAndABadOneIsRefused() throws Exception {
        // qrcode.enable=0 turns QR reading off. The QR frame must leave scanned unset, while the
        // Codabar frame after it is still read.
        Camera camera = startScan("zbar = registry.getService('zbar')\n"
                + "zbar:addConfig('qrcode.enable=0')\n"
                + "zbar:scan(function(zbar, symbol) scanned = symbol end)");
        showFrame(camera, "not read", BarcodeFormat.QR_CODE);
        assertNull(global(APP, "scanned"));
        showFrame(camera, "A123B", BarcodeFormat.CODABAR);
        assertEquals("123", ((Map<?, ?>) global(APP, "scanned")).get("data"));

        // After removeAllConfig, an unknown setting makes scan return two values: a message naming
        // the setting, then false.
        assertEquals(0, run(APP, "zbar:removeAllConfig()\n"
                + "zbar:addConfig('qrcode.colour=1')\n"
                + "refused, ok = zbar:scan(function() end)"));
        assertEquals(false, global(APP, "ok"));
        // The message doubles as the failure text, so a wrong message shows up in the test report.
        assertTrue((String) global(APP, "refused"), ((String) global(APP, "refused")).contains("qrcode.colour=1"));
    }

    /**
     * Draws a 200 x 200 black-and-white image; a null matrix gives a blank white one. A non-null
     * matrix must be at least 200 x 200, or get reads outside it.
     */
    private static void writeImage(String name, BitMatrix code) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                bitmap.setPixel(x, y, code != null && code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File folder = AppStart.globalSandbox().getAppSandbox(APP).getDataFolder(".");
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            // PNG is lossless and ignores the quality value, so the pixels stay pure black and
            // white.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void scanImageReadsTheQRCodeAndNothingFromABlankImage() throws Exception {
        // The QR is encoded at exactly the image size, so writeImage's loops cover every module.
        writeImage("code.png", new MultiFormatWriter().encode("hello scan", BarcodeFormat.QR_CODE, 200, 200));
        writeImage("blank.png", null);

        // scanImage returns a list of symbol tables, and # takes its length, which should be 0 for
        // the blank image.
        assertEquals(0, run(APP, "local zbar, images = registry.getService('zbar'), registry.getService('image')\n"
                + "local code, blank = images:load('data:///code.png'), images:load('data:///blank.png')\n"
                + "found = zbar:scanImage(code)\n"
                + "none = #zbar:scanImage(blank)"));
        Map<?, ?> symbol = (Map<?, ?>) ((List<?>) global(APP, "found")).get(0);
        assertEquals("hello scan", symbol.get("data"));
        // Lua numbers reach Java as doubles, hence the comparison with 0.0.
        assertEquals(0.0, ((Number) global(APP, "none")).doubleValue(), 0);
    }
}
