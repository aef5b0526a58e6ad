/*
 * Robolectric tests of installing and registering the built-in apps. They cover reusing installed
 * apps on a second start, rescanning by manifest version, refusing a package entry that leads out
 * of the apps folder, and picking a manifest by language. writePackage builds a minimal package
 * file for PrepkgFileManager.
 */
package com.hp.eos.android.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.eos.prepkg.reader.PrepkgFileManager;
import com.hp.eos.prepkg.reader.model.DeviceInfo;
import com.solrotor.tni.ui.activity.AppStart;
import com.solrotor.tni.ui.activity.CAPActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * How the built-in apps are installed and registered at the start.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    @Test
    public void secondStartOnlyScansTheInstalledApps() throws Exception {
        AppStart.reset();
        ActivityController<CAPActivity> first = Robolectric.buildActivity(CAPActivity.class).setup();
        assertNotNull(AppStart.waitForText(first.get(), "Welcome"));
        File script = AppStart.globalSandbox().getAppSandbox("Bootstrap").getFile("index.lua");
        // The installed script is changed between the two starts. If the second start wrote the
        // package out again, it would show Welcome instead of Again.
        FileUtils.writeStringToFile(script, "function onCreated() title.text = 'Again' end", "UTF-8");
        first.pause().stop().destroy();

        CAPActivity second = Robolectric.buildActivity(CAPActivity.class).setup().get();

        // the package was not written out again, so the changed script runs
        assertNotNull(AppStart.waitForText(second, "Again"));
    }

    @Test
    public void unchangedManifestKeepsTheRegistration() throws Exception {
        AppStart.start();
        GlobalSandbox gs = AppStart.globalSandbox();
        AppSandbox framework = gs.getAppSandbox("framework");

        gs.scanApps();
        // A rescan with an unchanged manifest keeps the same AppSandbox instance.
        assertSame(framework, gs.getAppSandbox("framework"));

        File manifest = framework.getFile("manifest.json");
        FileUtils.writeStringToFile(manifest,
                FileUtils.readFileToString(manifest, "UTF-8").replace("1.0.0", "1.0.1"), "UTF-8");
        gs.scanApps();
        // Raising the version in the manifest makes the next scan register a new sandbox with that
        // version.
        assertNotSame(framework, gs.getAppSandbox("framework"));
        assertEquals("1.0.1", gs.getAppSandbox("framework").getAppVersion());
    }

    @Test
    public void packagePathOutsideTheAppsFolderIsRefused() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "install-test-" + System.nanoTime());
        File pkg = new File(dir, "evil.so");
        // The entry's relative path leads out of the apps folder. writeApps must refuse it with an
        // IOException whose message mentions outside.
        writePackage(pkg, "evil", "../../outside.lua", "x = 1".getBytes(StandardCharsets.UTF_8));
        File apps = new File(dir, "apps");

        try {
            new PrepkgFileManager(new DeviceInfo((short) 320, (short) 480), pkg).writeApps(apps);
            fail("an entry outside the apps folder was written");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("outside"));
        }
        assertTrue(!new File(dir, "outside.lua").exists());
        FileUtils.deleteQuietly(dir);
    }

    @Test
    public void manifestFallsBackFromTheLanguageToEnglishToPlain() throws Exception {
        AppStart.start();
        GlobalSandbox gs = AppStart.globalSandbox();
        // With zh_CN preferred, the lookup tries manifest.zh.json, then manifest.en.json, then
        // manifest.json, taking the first that exists. The three asserts add the files one at a
        // time.
        gs.getSystemDatabase().save("preferredLanguage", "zh_CN", "$global");
        File app = new File(gs.getAppsRoot(), "lang");
        app.mkdirs();
        File plain = new File(app, "manifest.json");
        File english = new File(app, "manifest.en.json");
        File chinese = new File(app, "manifest.zh.json");
        FileUtils.writeStringToFile(plain, "{}", "UTF-8");

        assertEquals(plain, GlobalSandbox.getManifest(app, gs));
        FileUtils.writeStringToFile(english, "{}", "UTF-8");
        assertEquals(english, GlobalSandbox.getManifest(app, gs));
        FileUtils.writeStringToFile(chinese, "{}", "UTF-8");
        assertEquals(chinese, GlobalSandbox.getManifest(app, gs));
    }

    /** A pre-install package of one app with one file, in the format MobilityAppReader reads. */
    private static void writePackage(File file, String app, String path, byte[] content) throws IOException {
        // Creates the directory the package file lives in.
        file.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.write(content);
        // The file table starts right after the content bytes.
        int table = out.size();
        byte[] p = path.getBytes(StandardCharsets.UTF_8);
        out.writeInt(1);
        out.writeInt(p.length);
        out.write(p);
        out.writeLong(0);
        out.writeInt(content.length);
        // The table's length and the offset of the block that follows are taken from the bytes
        // written so far. For example, "x = 1" (5 bytes) and the 17-byte path give a table at 5 of
        // 4+4+17+8+4 = 37 bytes, and the next block at 42.
        int tableLength = out.size() - table;
        long index = out.size();
        out.writeShort(0xABBE);
        out.writeShort(0xBABE);
        out.writeShort(1);
        byte[] name = app.getBytes(StandardCharsets.UTF_8);
        out.writeShort(name.length);
        out.write(name);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(320);
        out.writeShort(0);
        // The block ends with the table's offset, the table's length and the block's own start
        // offset, all computed above.
        out.writeInt(table);
        out.writeInt(tableLength);
        out.writeLong(index);
        out.close();
    }
}
