/*
 * Runs Lua scripts in the Bootstrap app under Robolectric and checks the app management service,
 * the helper's key-value store and conversions, and the copy-file service. Each test starts the
 * app fresh and calls run, which must return 0. Results are then read back through globals the
 * script set, or checked on disk. Files the scripts act on are prepared beforehand in the global
 * sandbox's temp root or in the app's data folder.
 */
package com.hp.eos.android.service;

import static com.solrotor.tni.ui.activity.AppStart.global;
import static com.solrotor.tni.ui.activity.AppStart.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.solrotor.tni.ui.activity.AppStart;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App management, the key-value store and the small conversions, from scripts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * The app that every script here runs in, and whose globals are read back.
     */
    private static final String APP = "Bootstrap";

    @Before
    public void start() throws Exception {
        // run and global only work once the app has started, so each test starts it again.
        AppStart.start();
    }

    /** A zip of one app folder, as an app is installed from one. */
    private static File appZip(File dir, String appId) throws Exception {
        File zip = new File(dir, appId + ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The single entry sits under a folder named after the app id, so the archive unpacks to
        // that id's manifest.json, whose category is tools.
        out.putNextEntry(new ZipEntry(appId + "/manifest.json"));
        out.write(("{\"appId\": \"" + appId + "\", \"version\": \"2.0\", \"category\": \"tools\"}").getBytes("UTF-8"));
        out.closeEntry();
        out.close();
        return zip;
    }

    @Test
    public void scriptsManageTheInstalledApps() throws Exception {
        GlobalSandbox gs = AppStart.globalSandbox();
        File zip = appZip(gs.getTempRoot(), "Third");
        // a fetched archive waits in the temp root under the MD5 of its name
        appZip(gs.getTempRoot(), "Pack").renameTo(new File(gs.getTempRoot(), DigestUtils.md5Hex("pack")));

        // Each result is kept in a global because run only reports an exit code. The tools list is
        // taken before Third is installed, so it holds only the apps present at start.
        assertEquals(0, run(APP, "local am = registry.getService('appmanagement')\n"
                + "local tools = am:list('tools')\n"
                + "toolIds = {}\n"
                + "for i, app in ipairs(tools) do toolIds[#toolIds + 1] = app.appId end\n"
                + "secondPath = am:pathForApp('Second')\n"
                + "installed = am:installFile('" + zip.getAbsolutePath() + "', 'Third')\n"
                + "thirdVersion = am:getAppSandbox('Third').appVersion\n"
                + "missing = am:installFile('/no/such.zip', 'Fourth')\n"
                + "removed = am:remove('Third')\n"
                + "unpacked = helper:unzip('pack', 'unpacked', true)"));

        // A Lua sequence comes back as a Java list, so the one tools app is compared as a
        // single-element list.
        assertEquals(java.util.Arrays.asList("Second"), global(APP, "toolIds"));
        assertEquals(gs.getAppFolder("Second").getAbsolutePath(), global(APP, "secondPath"));
        assertEquals(true, global(APP, "installed"));
        assertEquals("2.0", global(APP, "thirdVersion"));
        assertEquals(false, global(APP, "missing"));
        assertEquals(true, global(APP, "removed"));
        assertNull(gs.getAppSandbox("Third"));
        assertTrue(!gs.getAppFolder("Third").exists());
        // unzip returned the destination path, and the archive's Pack folder was extracted into
        // it.
        assertTrue(new File((String) global(APP, "unpacked"), "Pack/manifest.json").exists());
    }

    @Test
    public void keyValueStoreAndConversions() throws Exception {
        // The fourth argument to save is an expiry time, set ten seconds in the past so the next
        // load finds nothing. Saving an empty string under an existing key removes it.
        assertEquals(0, run(APP, "helper:save('k', 'v', 'scope')\n"
                + "kept = helper:load('k', 'scope')\n"
                + "helper:save('old', 'v', 'scope', os.time() - 10)\n"
                + "expired = helper:load('old', 'scope')\n"

                + "helper:save('k', '', 'scope')\n"
                + "deleted = helper:load('k', 'scope')\n"
                + "local t = helper:tojson('{\"a\": [1, 2]}')\n"
                + "fromJson = t.a[2]\n"
                + "md5 = helper:md5String('abc')\n"
                + "encoded = helper:urlencode('a b&c')\n"
                + "decoded = helper:urldecode(encoded)"));

        assertEquals("v", global(APP, "kept"));
        assertNull(global(APP, "expired"));
        assertNull(global(APP, "deleted"));
        // Lua numbers come back as doubles, so the array's second element, 2, reads as 2.0.
        assertEquals(2.0, global(APP, "fromJson"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", global(APP, "md5"));
        // Form encoding turns the space into + and the ampersand into %26, and urldecode reverses
        // both.
        assertEquals("a+b%26c", global(APP, "encoded"));
        assertEquals("a b&c", global(APP, "decoded"));
    }

    @Test
    public void copyFileCopiesIntoThePhotoAlbumAndNothingFromOutsideTheAppData() throws Exception {
        File data = AppStart.globalSandbox().getAppSandbox(APP).resolveFile("data://" + APP + "/pic.jpg");
        data.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(data);
        out.write(new byte[] {1, 2, 3});
        out.close();
        // This file sits one level above the data folder, so the script's ../secret.txt points at
        // it, and it must not reach the album.
        File outside = new File(data.getParentFile().getParentFile(), "secret.txt");
        new FileOutputStream(outside).close();

        // on a device DCIM lies in the external storage, as the FileProvider's external-path expects
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM).getParentFile().toPath());
        assertEquals(0, run(APP, "local copier = registry.getService('copyfile')\n"
                + "copier:copyFile('pic.jpg')\ncopier:copyFile('../secret.txt')"));
        File album = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM);
        assertEquals(3, new File(album, "pic.jpg").length());
        assertTrue(!new File(album.getParentFile(), "secret.txt").exists());
        // After copying, a broadcast asks the media scanner to pick up the new file.
        android.content.Intent scan = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getBroadcastIntents().get(0);
        assertEquals(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
    }
}
