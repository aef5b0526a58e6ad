/*
 * Exposes photo queries to Lua scripts. Each public entry point first asks PermissionHelper for
 * storage permission, then reads JPEG and PNG rows from the MediaStore external images table
 * through getAllImagesByContentProvider and passes the result to a LuaFunction callback.
 * getAllPhoto and the three folder methods run the query inside the permission callback and pass a
 * flat list, newest modification first; the folder methods limit it by path prefix. load instead
 * starts a LoadThread, which queries off the main thread, groups the photos by parent folder name
 * and returns one map per folder, while the shared isloading flag keeps a second load from
 * starting until the first delivers. setCurrentState must run before any entry point, because the
 * permission check takes its context from that LuaState's sandbox.
 */
package com.hp.eos.android.service;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class LUA_PhotoServiceImpl implements IService, LuaTableCompatibleState {


    private String TAG = getClass().getName();


    /**
     * Folder bucket used only by LoadThread.getCamera. Equality and hash use name alone, so
     * groups.indexOf can find an existing bucket from a throwaway Group that has only its name
     * set.
     */
    class Group {
        public String name;
        public String type;
        public int size;
        public ArrayList<LuaImage> photos;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            Group group = (Group)obj;

            // Two null names count as equal, so photos with a null folder name share one bucket.
            return name != null ? name.equals(group.name) : group.name == null;
        }

        @Override
        public int hashCode() {
            return name != null ? name.hashCode() : 0;
        }
    }

    /**
     * Lua state supplied by setCurrentState; every permission check reaches the Android context
     * through it.
     */
    LuaState state;
    /**
     * True from LoadThread construction until its onPostExecute. If permission is refused no
     * thread is made, so the flag stays false and the callback is never called.
     */
    boolean isloading;

    public void setCurrentState(LuaState state) {
        this.state = state;
    }

    public void load(final Object callback) {
        // While a load is in flight this call does nothing, and its callback is dropped rather
        // than queued.
        if(isloading != true)  {

            // 开启权限检测
            PermissionHelper permissionHelper = new PermissionHelper();
            permissionHelper.checkPermission(OSUtils.getSandbox(state).getGlobalSandbox().getContext(), new PermissionHelper.PermissionHelperListener() {
                @Override
                public void getPermissionSuccess(int permission) {
                    // The constructor sets isloading before execute, on the thread that runs this
                    // permission callback.
                    LoadThread thread = new LoadThread(callback);
                    thread.execute();
                }

                @Override
                public void getPermissionFail(int permission) {

                }
            }, PermissionHelper.STORAGE);
        }
    }
    
    public void getAllPhoto(final Object callback) {

        PermissionHelper permissionHelper = new PermissionHelper();
        permissionHelper.checkPermission(OSUtils.getSandbox(state).getGlobalSandbox().getContext(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int permission) {
                // Runs the query on whichever thread delivers the permission result. The callback
                // gets the flat list rather than folder groups.
                ArrayList<LuaImage> pics = getAllImagesByContentProvider(null);
                if(callback!=null && callback instanceof LuaFunction) {
                    ((LuaFunction) callback).executeWithoutReturnValue(pics);
                }
            }

            @Override
            public void getPermissionFail(int permission) {

            }
        }, PermissionHelper.STORAGE);

    }

    
    /**
     * Returns image rows whose MIME type is one of five JPEG/PNG spellings, newest DATE_MODIFIED
     * first. A non-null searchpath also keeps only rows whose DATA path starts with it, and null
     * means the whole store. A null cursor or an empty result gives an empty list, never null. On
     * API 17 and above the size, width and height come from cursor columns; on older releases each
     * image is built from its path.
     */
    public ArrayList<LuaImage> getAllImagesByContentProvider(String searchpath) {
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = CAPManager.getContext().getContentResolver();
        ArrayList<LuaImage> pics = new ArrayList<LuaImage>();
        String selection;
        String[] selectionArgs;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
             /* Get JPEG and PNG images from My Media */
            String[] STORE_IMAGES = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.HEIGHT,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.DATE_MODIFIED
            };

            // LIKE with the trailing % from selectionArgs makes this a prefix match, so searchpath
            // "/sdcard/DCIM" becomes "/sdcard/DCIM%" and also covers its subfolders.
            selection = MediaStore.MediaColumns.DATA
                    + " like ? and (" + MediaStore.Images.ImageColumns.MIME_TYPE + "=? or " + MediaStore.Images.ImageColumns.MIME_TYPE + " =? or " + MediaStore.Images.ImageColumns.MIME_TYPE + " =? or " + MediaStore.Images.ImageColumns.MIME_TYPE + " =? or " + MediaStore.Images.ImageColumns.MIME_TYPE + " =?)";
            // The first argument fills the LIKE placeholder and the other five fill the MIME
            // comparisons in order. Upper-case spellings are listed because SQLite = compares text
            // case-sensitively.
            selectionArgs = new String[]{searchpath+"%","image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG"};

            //sort data
            String SORT_ORDER = MediaStore.Images.Media.DATE_MODIFIED + " desc";

            // Without a path the LIKE clause and its argument are both dropped, so the placeholder
            // count still matches the five MIME values.
            if (searchpath == null) {
                selection = MediaStore.Images.ImageColumns.MIME_TYPE + "=? or " + MediaStore.Images.ImageColumns.MIME_TYPE + " =? or " + MediaStore.Images.ImageColumns.MIME_TYPE + " =? or " + MediaStore.Images.ImageColumns.MIME_TYPE + " =? or " + MediaStore.Images.ImageColumns.MIME_TYPE + " =?";
                selectionArgs = new String[]{"image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG"};
            }

            Cursor mImageCursor = mContentResolver.query(mImageUri, STORE_IMAGES, selection, selectionArgs, SORT_ORDER);
            if(mImageCursor!=null)
            {
                // An empty result must be closed here, because the do-while below reads the
                // current row before any check.
                if(!mImageCursor.moveToFirst()) {
                    mImageCursor.close();
                    return pics;
                }

                do {
                    LuaImage img = new LuaImage();
                    img._id = mImageCursor.getString(mImageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    img.size = mImageCursor.getLong(mImageCursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    img.height = mImageCursor.getInt(mImageCursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                    img.width = mImageCursor.getInt(mImageCursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    img.path = mImageCursor.getString(mImageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // Example: DATA "/sdcard/DCIM/Camera/a.jpg" gives order "Camera" and fileNmae
                    // "a.jpg". A bare "a.jpg" has no parent, so order becomes an empty string.
                    // order is the key that getCamera groups on.
                    File file = new File(img.path);
                    if(file.getParentFile()!=null)
                        img.order = file.getParentFile().getName();
                    else
                        img.order = "";
                    img.creationDate = mImageCursor.getString(mImageCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    img.modificationDate = mImageCursor.getString(mImageCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    img.fileNmae = file.getName();
                    pics.add(img);
                } while (mImageCursor.moveToNext());

                mImageCursor.close();
            }
        } else {
             /* Get JPEG and PNG images from My Media */
            String[] STORE_IMAGES = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.DATE_MODIFIED
            };


            selection = MediaStore.MediaColumns.DATA
                    + " like ? and (" + MediaStore.Images.ImageColumns.MIME_TYPE + "=? or " + MediaStore.Images.ImageColumns.MIME_TYPE + " =? or " + MediaStore.Images.ImageColumns.MIME_TYPE + " =? or " + MediaStore.Images.ImageColumns.MIME_TYPE + " =? or " + MediaStore.Images.ImageColumns.MIME_TYPE + " =?)";
            selectionArgs = new String[]{searchpath+"%","image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG"};
            if (searchpath == null) {
                selection = MediaStore.Images.ImageColumns.MIME_TYPE + "=? or " + MediaStore.Images.ImageColumns.MIME_TYPE + " =? or " + MediaStore.Images.ImageColumns.MIME_TYPE + " =? or " + MediaStore.Images.ImageColumns.MIME_TYPE + " =? or " + MediaStore.Images.ImageColumns.MIME_TYPE + " =?";
                selectionArgs = new String[]{"image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG"};
            }
            BitmapFactory.Options options=new BitmapFactory.Options();  //用不着真正去读出一个bitmap对象
            options.inJustDecodeBounds=true;


            Cursor mImageCursor = mContentResolver.query(mImageUri, STORE_IMAGES, selection, selectionArgs, MediaStore.Images.Media.DATE_MODIFIED + " desc");
            if(mImageCursor!=null)
            {
                if(!mImageCursor.moveToFirst()) {
                    mImageCursor.close();
                    return pics;
                }

                do {
                    // initByPath has to set path, because the File below is built from img.path.
                    // The id and both dates are taken from the cursor afterwards.
                    LuaImage img = LuaImage.initByPath(mImageCursor.getString(mImageCursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                    img._id = mImageCursor.getString(mImageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    File file = new File(img.path);
                    img.creationDate = mImageCursor.getString(mImageCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    img.modificationDate = mImageCursor.getString(mImageCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    if(file.getParentFile()!=null)
                        img.order = file.getParentFile().getName();
                    else
                        img.order = "";
                    pics.add(img);
                } while (mImageCursor.moveToNext());

                mImageCursor.close();
            }
        }

        return pics;
    }

    /**
     * Background job behind load. doInBackground queries the whole store and groups it through
     * getCamera off the main thread. onPostExecute then clears isloading and passes the folder
     * list to the callback on the main thread.
     */
    public class LoadThread extends AsyncTask<String, String, ArrayList<HashMap<String, Object>>> {

        Object callback;
        public LoadThread(Object callback) {
            super();
            isloading = true;
            this.callback = callback;
        }

        /**
         * Turns the flat list into one map per folder, with keys name, type, photos and size; name
         * and type both hold the folder name. The list passed in is sorted in place.
         */
        public ArrayList<HashMap<String, Object>> getCamera(ArrayList<LuaImage> pics) {

            // Sorts case-insensitively by folder name, with null treated as empty.
            // Collections.sort is stable, so inside each folder the newest-first order of the
            // query survives, and the groups come out in alphabetical order.
            Collections.sort(pics, new Comparator<LuaImage>() {
                @Override
                public int compare(LuaImage lhs, LuaImage rhs) {
                    String ljname = lhs.order == null ? "" : lhs.order.toLowerCase();

                    String rjname = rhs.order != null ? rhs.order.toLowerCase() : "";

                    return  ljname.compareTo(rjname);
                }
            });

            ArrayList<HashMap<String, Object>> cameraPics = new ArrayList<HashMap<String, Object>>();
            ArrayList<Group> groups = new ArrayList<Group>();

            int picsize = pics.size();
            if(picsize>0) {
                for (int i = 0; i < picsize; i++) {
                    LuaImage img = pics.get(i);

                    Group group = new Group();
                    group.name = img.order;

                    // Lookup is linear over the existing groups and case-sensitive through
                    // Group.equals. So "Camera" and "camera" sort side by side yet end up as two
                    // groups.
                    int index = groups.indexOf(group);
                    if(index!=-1) {
                        Group item = groups.get(index);
                        item.photos.add(img);
                        // size is kept equal to photos.size() after every add. Example: three
                        // images in Camera and one in Screenshots give sizes 3 and 1.
                        item.size = item.photos.size();
                    } else {
                        Group item = new Group();
                        item.name = img.order;
                        item.type = img.order;
                        item.photos = new ArrayList<LuaImage>();
                        item.photos.add(img);
                        item.size = item.photos.size();
                        groups.add(item);
                    }
                }
            }

            int size = groups.size();
            for(int i=0; i<size; i++) {
                Group item = groups.get(i);
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("name", item.name);
                map.put("type", item.type);
                map.put("photos", item.photos);
                map.put("size", item.size);
                cameraPics.add(map);
            }

            return cameraPics;
        }

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {
            ArrayList<LuaImage> pics = getAllImagesByContentProvider(null);

            ArrayList<HashMap<String, Object>> cameraPics = getCamera(pics);

            return cameraPics;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
            // The flag is cleared before the callback runs, so the callback itself may start
            // another load.
            isloading = false;
            if(callback!=null && callback instanceof  LuaFunction) {
                ((LuaFunction) callback).executeWithoutReturnValue(result);
            }
        }
    }

    /**
     * Lists images under the public DCIM directory. If that directory is missing, or permission is
     * refused, the callback is never invoked.
     */
    public void getCameraPhoto(final Object callback) {
        PermissionHelper permissionHelper = new PermissionHelper();
        permissionHelper.checkPermission(OSUtils.getSandbox(state).getGlobalSandbox().getContext(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int permission) {
                File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if(folder!=null && folder.exists()) {
                    ArrayList<LuaImage> pics = getAllImagesByContentProvider(folder.getAbsolutePath());
                    if(callback!=null && callback instanceof LuaFunction) {
                        ((LuaFunction) callback).executeWithoutReturnValue(pics);
                    }
                }
            }

            @Override
            public void getPermissionFail(int permission) {

            }
        }, PermissionHelper.STORAGE);

    }

    /**
     * Same flow as getCameraPhoto, limited to the public Downloads directory.
     */
    public void getDownloadPhoto(final Object callback) {
        PermissionHelper permissionHelper = new PermissionHelper();
        permissionHelper.checkPermission(OSUtils.getSandbox(state).getGlobalSandbox().getContext(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int permission) {
                File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if(folder!=null && folder.exists()) {
                    ArrayList<LuaImage> pics = getAllImagesByContentProvider(folder.getAbsolutePath());
                    if(callback!=null && callback instanceof LuaFunction) {
                        ((LuaFunction) callback).executeWithoutReturnValue(pics);
                    }
                }
            }

            @Override
            public void getPermissionFail(int permission) {

            }
        }, PermissionHelper.STORAGE);

    }

    /**
     * Same flow as getCameraPhoto, limited to the public Pictures directory.
     */
    public void getPicturePhoto(final Object callback) {
        PermissionHelper permissionHelper = new PermissionHelper();
        permissionHelper.checkPermission(OSUtils.getSandbox(state).getGlobalSandbox().getContext(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int permission) {
                File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if(folder!=null && folder.exists()) {
                    ArrayList<LuaImage> pics = getAllImagesByContentProvider(folder.getAbsolutePath());
                    if(callback!=null && callback instanceof LuaFunction) {
                        ((LuaFunction) callback).executeWithoutReturnValue(pics);
                    }
                }
            }

            @Override
            public void getPermissionFail(int permission) {

            }
        }, PermissionHelper.STORAGE);

    }


    /**
     * Walks the directory tree depth-first and appends the absolute path of each file whose
     * lower-cased name ends in jpg, jpeg or png, so "A.JPG" is included. Hidden directories are
     * not entered, but hidden files in visited directories are still checked. listFiles returns
     * null for a non-directory or an I/O failure, and then nothing is added.
     */
    public void getFiles(File indexSoFDir, ArrayList<String> allFiles) {

        if (indexSoFDir.listFiles() != null) {

            for (File file : indexSoFDir.listFiles()) {

                if (file.isDirectory()) {
                    if (!file.isHidden())
                        getFiles(file, allFiles);
                } else {
                    String filename = file.getName().toLowerCase();
                    if (filename.endsWith("jpg") || filename.endsWith("png") || filename.endsWith("jpeg")) {
                        allFiles.add(file.getAbsolutePath());
                    }
                }
            }
        }

    }


    @Override
    public boolean singleton() {
        return true;
    }

}
