/*
 * Copies a file from the app's sandbox data directory into a public photo folder, then asks the
 * media scanner to index it so the gallery shows it. setCurrentState must have stored a LuaState
 * before copyFile runs, because copyFile resolves the sandbox through it. The destination is the
 * public DCIM directory when it is writable, and otherwise the fallback folder in Ablum_PATH.
 * Before any bytes are written, both the source and the destination are checked to lie inside
 * their base directories.
 */
package com.solrotor.tni.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;
import com.lanrerio.utils.CLog;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LUA_CopyFileServiceImpl extends AbstractLuaTableCompatible implements LuaTableCompatibleState, IService{
	private Context context;

    /**
     * Destination folder. It starts as the fallback path and is overwritten with the DCIM path
     * once a writable DCIM directory is seen; because this is instance state on a singleton
     * service, the change carries over to later calls.
     */
    private String Ablum_PATH = "/mnt/sdcard/示例相册/";
    /**
     * Set by setCurrentState and null until then.
     */
    LuaState L;
    public LUA_CopyFileServiceImpl(Context context) {
		this.context = context;
	}

	@Override
	public boolean singleton() {
		return true;
	}

	public void copyFile(String fileName) {

        DisplayMetrics dm = new DisplayMetrics();
        CAPManager.getContext().getResources().getDisplayMetrics();

        String oldPathName = OSUtils.getSandbox(L).resolveFile( "data://" + OSUtils.getSandbox(L).getAppId() + "/" + fileName).getAbsolutePath();
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsoluteFile();
        if (!file.exists()) {
            file.mkdirs();
        }

        // Only a writable DCIM directory replaces Ablum_PATH; otherwise the fallback folder is
        // created if it is absent.
        if (file.canWrite()) {
            Ablum_PATH = file.getAbsolutePath();
        } else {
            File file_new = new File(Ablum_PATH);
            if (!file_new.exists()) {
                file_new.mkdirs();
            }
        }
        try {
            //获取原文件
            File fileInputOld = new File(oldPathName);
            // These checks only log. A missing or unreadable source then surfaces as an exception
            // when the stream is opened, and the catch below prints it.
            if (!fileInputOld.exists()) {
                Log.e("--Method--", "copyFile:  oldFile not exist.");
            }else if (!fileInputOld.isFile()) {
                Log.e("--Method--", "copyFile:  oldFile not file.");
            }else if (!fileInputOld.canRead()) {
                Log.e("--Method--", "copyFile:  oldFile cannot read.");
            }

            File dataDir = OSUtils.getSandbox(L).resolveFile("data://" + OSUtils.getSandbox(L).getAppId() + "/");
            String newPathName = Ablum_PATH + "/" + fileName;
            // Canonical paths resolve .. segments and symlinks, so a fileName such as ../x.png
            // resolves to the parent of Ablum_PATH, fails the prefix test and stops the copy
            // before anything is written.
            if (!isInside(dataDir, fileInputOld) || !isInside(new File(Ablum_PATH), new File(newPathName))) {
                Log.e("--Method--", "copyFile:  invalid file name.");
                return;
            }

            //获取原文件io流
            FileInputStream fileInputStreamOld = new FileInputStream(oldPathName);
            FileOutputStream fileOutputStreamNew = new FileOutputStream(newPathName);

            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int byteread = 0;
            while ((byteread = fileInputStreamOld.read(buffer)) != -1) {
                fileOutputStreamNew.write(buffer, 0, byteread);
            }
            fileInputStreamOld.close();

            fileOutputStreamNew.flush();
            fileOutputStreamNew.close();

            /**
             * 最后关键一步：通知相册更新
             */
            File picFile = new File(Ablum_PATH,fileName);

            Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri localUri = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                localUri = FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider",picFile);
            } else {
                localUri = Uri.fromFile(picFile);
            }
            localIntent.setData(localUri);
            context.sendBroadcast(localIntent);
            // Also scans through MediaScannerConnection; the listener only logs the scanned path
            // and the resulting URI.
            if (Build.VERSION.SDK_INT >= 8) {
                MediaScannerConnection.scanFile(context, new String[] { picFile.getAbsolutePath() }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path,Uri uri) {
                                CLog.d("ExternalStorage", "Scanned " + path + ":");
                                CLog.d("ExternalStorage", "-> uri=" + uri);
                            }
                        });
            }




        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Adding the separator before the prefix test stops a sibling such as /data/app2 from matching
	 * base /data/app. Only paths strictly below base pass, so base itself returns false.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	@Override
	public void setCurrentState(LuaState L) {
        this.L = L;
	}
}
