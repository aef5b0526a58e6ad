/*
 * Tests the zip pre-install route against a local SkinServer. Setup writes a zip holding an app
 * list, two skin manifests and the entries they name, then points the config at it and builds an
 * InstallController. Each test installs with fixed device info and checks either the written files
 * or the error.
 */
package com.hp.eos.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.solrotor.tni.ui.activity.AppStart;
import com.solrotor.tni.ui.activity.CAPActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import skinserver.SkinServer;

/**
 * The zip install route: the server picks each app's skin, the zip's manifest for that skin
 * says which entries become which files.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipInstallTest {
    private SkinServer server;
    private GlobalSandbox gs;
    private InstallController controller;
    private EOSMap deviceInfo;

    @Before
    public void start() throws Exception {
        server = new SkinServer();
        CAPActivity activity = AppStart.start();
        gs = AppStart.globalSandbox();
        // The local server's URL is stored in the global sandbox under $server before installing.
        gs.put_value("$server", server.url());
        File zip = new File(gs.getTempRoot(), "apps.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        entry(out, "apps.list", "Zipped\n");
        // Each manifest line maps a file name in the app to an entry in the zip, separated by a
        // tab. The default skin yields manifest.json and small.txt, while the large skin yields
        // manifest.json and large.txt.
        entry(out, "Zipped/default.manifest", "manifest.json\tm1\nsmall.txt\ts1\n");
        entry(out, "Zipped/large.manifest", "manifest.json\tm1\nlarge.txt\tl1\n");
        entry(out, "Zipped/m1", "{\"appId\": \"Zipped\", \"version\": \"1\"}");
        entry(out, "Zipped/s1", "small");
        entry(out, "Zipped/l1", "large");
        out.close();
        gs.config.setPreInstallPackagePath(zip.getAbsolutePath());
        controller = new InstallController(activity, gs, activity);
        deviceInfo = new EOSMap();
        // The device details sent with the skin request; with these the server picks the default
        // skin.
        deviceInfo.put_value("device.type", "Mobile");
        deviceInfo.put_value("device.resolutionWidth", "320");
        deviceInfo.put_value("device.resolutionHeight", "480");
        deviceInfo.put_value("os.name", "ANDROID");
        deviceInfo.put_value("os.version", "15");
        deviceInfo.put_value("framework.name", "Order");
        deviceInfo.put_value("framework.version", "1.0.0");
    }

    private static void entry(ZipOutputStream out, String name, String content) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(content.getBytes("UTF-8"));
        out.closeEntry();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void appsAreInstalledFromTheZipBySkin() throws Exception {
        controller.doInstallZipFile(gs, gs.getContext().getAssets(), deviceInfo, controller);

        File app = gs.getAppFolder("Zipped");
        assertEquals("small", FileUtils.readFileToString(new File(app, "small.txt"), "UTF-8"));
        assertTrue(new File(app, "manifest.json").exists());
        // Only the chosen skin's entries are written, so the large skin's file is absent.
        assertTrue(!new File(app, "large.txt").exists());
    }

    @Test
    public void refusalCodeEndsInItsMessage() throws Exception {
        // The server refuses Mobile devices with code 2-1, which the install must turn into the
        // message asserted below.
        server.refuse("Mobile", "2-1");
        try {
            controller.doInstallZipFile(gs, gs.getContext().getAssets(), deviceInfo, controller);
            fail("the refused device installed");
        } catch (InitializeException e) {
            assertEquals("This phone is disabled.", e.getMessage());
        }
    }
}
