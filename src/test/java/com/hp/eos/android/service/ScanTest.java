package com.hp.eos.android.service;

import static com.solrotor.tni.ui.activity.AppStart.global;
import static com.solrotor.tni.ui.activity.AppStart.run;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.luajava.LuaState;
import com.solrotor.tni.ui.activity.AppStart;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
