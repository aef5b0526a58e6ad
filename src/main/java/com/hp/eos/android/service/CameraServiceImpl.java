/*
 * Lets a page or script get an image file path, either by taking a photo or by picking an existing
 * image, and reports the outcome through an OnCapture callback. Each path first asks
 * PermissionHelper for the camera or storage permission. It then starts an activity through the
 * global sandbox's page container and matches the result by request code. takePhoto shows a
 * chooser dialog that routes to one of these paths, and advancedTakePhoto adapts Lua onsuccess and
 * oncancel functions to that callback. The camera path writes to a timestamped JPEG under the
 * external cache's tmppic folder and reports success only if that file exists afterward.
 */
package com.hp.eos.android.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.hp.eos.android.activity.CameraActivity;
import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.BitmapHelp;
import com.hp.eos.luajava.LuaFunction;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class CameraServiceImpl implements CameraService,IService {
    private String TAG = getClass().getName();
    /**
     * The two request codes, 1 and 2, keep the camera and picker results apart, since both
     * activities are started through the same pageContainer.
     */
    private int TAKE_PICTURE = 1;
    private int SELECT_PICTURE = 2;
    private GlobalSandbox globalSandbox;

    public CameraServiceImpl(GlobalSandbox globalSandbox) {
        this.globalSandbox = globalSandbox;
    }

    /**
     * 获取可用内存（MB）
     */
    private long getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Bytes become whole megabytes by integer division, so 157,286,400 bytes gives 150 and any
        // fraction is dropped.
        return mi.availMem / (1024 * 1024);
    }

    /**
     * 通过相机获取图片
     */
    @Override
    public void takePhotoFromCamera(final PageSandbox pageSandbox, final OnCapture capture) {
        //PermissionHelper权限管理类(检测运行时权限)
        PermissionHelper permissionHelper = new PermissionHelper();
        // All capture work runs inside the success callback; the failure callback is empty, so a
        // denied permission calls neither onSuccess nor oncancel.
        permissionHelper.checkPermission(globalSandbox.getContext(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int requestCode) {
                Intent intent;
                Activity activity = CAPManager.getCurrentActivity();
                long memory = getAvailMemory(activity);
                // With no page sandbox, temp is null, and Boolean.valueOf(null) is false. A stored
                // null value becomes the string "null", which is also false. Only a
                // case-insensitive "true" selects the custom camera.
                String temp = pageSandbox == null ? null : String.valueOf(pageSandbox.get("useCustomCamera"));
                // The system camera is used only when both conditions hold. For example, 80 MB
                // free forces CameraActivity even when useCustomCamera is not true.
                if (memory >= 100 && !Boolean.valueOf(temp)) {//可用内存大于100M,并且不使用自定义相机
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    intent.putExtra("orientation", 180);
                } else {//使用自定义相机
                    // The custom camera intent is built from the page's activity when a page
                    // sandbox exists, otherwise from the current activity.
                    intent = new Intent(pageSandbox == null ? activity : pageSandbox.getPage().getActivity(), CameraActivity.class);
                }
                //获取拍摄照片保存路径
                Context context = (pageSandbox == null ? globalSandbox : pageSandbox.getGlobalSandbox()).getContext();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                // The name has one-second resolution, so two captures started within the same
                // second share one output path.
                String fileName = sdf.format(new Date()) + ".jpg";
                File cacheDir = new File(context.getExternalCacheDir().getAbsolutePath() + "/tmppic");
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                File outFile = new File(cacheDir, fileName);
                // Kept final so the result callback can check this exact file after the camera
                // activity returns.
                final String tmpPath = outFile.getAbsolutePath();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // 7.0以上要通过FileProvider将File转化为Uri
                    String fileprovider = (pageSandbox == null ? globalSandbox : pageSandbox.getGlobalSandbox()).getConfig().getFileprovider();
                    // The authority is the package name, a dot, then the configured provider
                    // suffix. It must match a declared FileProvider authority, or getUriForFile
                    // throws.
                    Uri photoURI = FileProvider.getUriForFile(context, context.getPackageName() + "." + fileprovider, outFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                } else {
                    // 7.0以前使用原来的方法来获取文件
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
                }
                globalSandbox.pageContainer.startActivityForResult(intent, TAKE_PICTURE, new PageController.PageActivityIntentCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        // resultCode is ignored here. Success is decided only by whether the
                        // output file exists, so a cancelled capture that wrote nothing ends in
                        // oncancel.
                        if (requestCode == TAKE_PICTURE) {
                            File file = new File(tmpPath);
                            if (file.exists())

                                capture.onSuccess(tmpPath);
                            else
                                capture.oncancel();
                        }
                    }
                });
            }
            // Left empty, so a denied camera permission produces no callback.
            @Override
            public void getPermissionFail(int requestCode) {
            }
        },PermissionHelper.CAMERA);
    }

    /**
     * 通过选择图片来获取图片
     */
    @Override
    public void takePhotoFromPicture(final PageSandbox pageSandbox, final OnCapture capture) {
        //检测存储权限
        PermissionHelper permissionHelper = new PermissionHelper();
        permissionHelper.checkPermission(globalSandbox.getContext(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int requestCode) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                globalSandbox.pageContainer.startActivityForResult(intent, SELECT_PICTURE, new PageController.PageActivityIntentCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        // A SELECT_PICTURE result reports a path only with RESULT_OK; any other
                        // result code for that request cancels.
                        if (resultCode == Activity.RESULT_OK) {
                            if (requestCode == SELECT_PICTURE) {
                                String path = "";
                                int sdkVersion = Build.VERSION.SDK_INT;
                                // The returned content URI is turned into a file path by the
                                // BitmapHelp helper that matches the API level, with 19 (KITKAT)
                                // as the split.
                                Uri imgUri = data.getData();
                                if(sdkVersion >= Build.VERSION_CODES.KITKAT) {
                                    //当android api大于等于19时，处理图片
                                    path = BitmapHelp.getRealPathFromUriAboveApi19(CAPManager.getCurrentActivity(), imgUri);
                                } else {
                                    //当android api低于19时，处理图片
                                    path = BitmapHelp.getRealPathFromUriBelowAPI19(CAPManager.getCurrentActivity(), imgUri);
                                }
                                capture.onSuccess(path);
                            }
                        } else if (requestCode == SELECT_PICTURE) {
                            capture.oncancel();
                        }
                    }
                });
            }
            // Left empty, so a denied storage permission produces no callback.
            @Override
            public void getPermissionFail(int requestCode) {
            }
        },PermissionHelper.STORAGE);

    }

    /**
     * 处理回传的图片路径
     */
    public void getImagePath(Intent data, final OnCapture capture) {
        // Resolves a returned image URI by taking a media ID from its path and looking up the DATA
        // column in MediaStore. If the intent carries no URI, capture is not called at all.
        Uri selectedImage = data.getData();
        if (selectedImage != null) {
            try {
                String m_image_id =  selectedImage.getPath();
                String [] path = m_image_id.split("/");
                String last_path =path[path.length-1];
                // For "/document/image:42" the last segment holds a colon, so the ID is "42". For
                // "/external/images/media/42" the text after the last slash, "42", is used.
                if (last_path.contains(":")) {
                    m_image_id = m_image_id.substring(m_image_id.lastIndexOf(":")+1,m_image_id.length());
                }else
                {
                    m_image_id = m_image_id.substring(m_image_id.lastIndexOf("/")+1,m_image_id.length());
                }
                String[] projection = {MediaStore.Images.Media.DATA};
                // The query runs against the internal or external images table chosen by getUri
                // and matches the row whose _ID equals the extracted value.
                Cursor cursor = CAPManager.getCurrentActivity().getContentResolver().query(getUri(),
                        projection, MediaStore.Images.Media._ID + "=?", new String[]{m_image_id}, null);
                String pathRes = "";
                // A null cursor falls back to the URI's own path. A cursor with no row leaves
                // pathRes empty, which is then replaced by the URI path in the call below.
                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst()) {
                        pathRes = cursor.getString(column_index);
                    }
                    cursor.close();
                }else {
                    pathRes = selectedImage.getPath();
                }

                capture.onSuccess(!"".equals(pathRes) ? pathRes : selectedImage.getPath());
            } catch (Exception e) {
                e.printStackTrace();
                capture.oncancel();
            }

        }
    }

    private Uri getUri() {
        String state = Environment.getExternalStorageState();
        // Any storage state other than mounted, compared without case, selects the internal images
        // table.
        if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        }
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * 获取图片
     */
    @Override
    public void takePhoto(final PageSandbox pageSandbox, final OnCapture capture) {
        // The title and the three items are looked up by key. Their order fixes the indexes 0, 1
        // and 2 that the click handler maps to camera, picker and cancel.
        final AlertDialog.Builder alert = new AlertDialog.Builder(CAPManager.getCurrentActivity()).setTitle(CAPManager.getString("csni_alert_choise_title"));
        String[] items = new String[]{CAPManager.getString("csni_alert_choise_1"),
        CAPManager.getString("csni_alert_choise_2"),
        CAPManager.getString("csni_alert_choise_cancel")};
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0)
                    takePhotoFromCamera(pageSandbox, capture);
                if (which == 1)
                    takePhotoFromPicture(pageSandbox, capture);
                if (which == 2)
                    capture.oncancel();
            }
        });
        // Outside taps and the back key cannot dismiss the dialog, so one of the three items must
        // be chosen.
        alert.setCancelable(false);// 禁止空白处关闭
        // The dialog is shown from a Runnable posted to the UI thread, because Android dialogs
        // must be shown there.
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert.show();
            }
        });

    }

    /**
     * 处理客户端传递过来的参数
     */
    public void advancedTakePhoto(Map<String, Object> param) {

        // Both values are held as Object and cast to LuaFunction only when invoked.
        final Object onsuccess = param.get("onsuccess");
        final Object oncancel = param.get("oncancel");

        // The call goes through globalSandbox.cameraService with a null page sandbox, so the
        // camera path uses the global sandbox's context and file provider config.
        globalSandbox.cameraService.takePhoto(null, new OnCapture() {
            @Override
            public void onSuccess(final String path) {

                // The Lua success function runs only for an existing file; otherwise no Lua
                // function is called.
                if (path!=null&&new File(path).exists()) {
                    try {
                        ((LuaFunction) onsuccess).executeWithoutReturnValue(path);
                        // After the Lua callback returns, a file under the sandbox temp root is
                        // deleted, while a picked image elsewhere is left in place. Exceptions
                        // from either step are printed and not passed on.
                        if(path.startsWith(globalSandbox.getTempRoot().getAbsolutePath())){
                            FileUtils.deleteQuietly(new File(path));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void oncancel() {
                ((LuaFunction) oncancel).executeWithoutReturnValue();
            }
        });

    }

    @Override
    public void takePhoto(PageSandbox pageSandbox, OnCapture capture, boolean iscamera) {
        // Chooses the path directly, without showing the dialog.
        if (iscamera)
            takePhotoFromCamera(pageSandbox, capture);
        else
            takePhotoFromPicture(pageSandbox, capture);
    }

    @Override
    public boolean singleton() {
        return true;
    }
}
