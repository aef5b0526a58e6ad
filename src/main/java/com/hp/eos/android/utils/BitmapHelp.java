/*
 * Holds a lazily created shared xUtils BitmapUtils and resolves a Uri to a file system path.
 * getRealPathFromUri picks a branch by SDK level, and content lookups in both branches go through
 * getDataColumn, which reads the _data column. File Uris return their path directly.
 */
package com.hp.eos.android.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class BitmapHelp {

    private BitmapHelp() {};

    private static com.lidroid.xutils.BitmapUtils bitmapUtils = null;

    public static com.lidroid.xutils.BitmapUtils getBitmapUtils(Context context) {
        // Created from the first context passed in; later calls return that same instance whatever
        // context they pass.
        if (null == bitmapUtils) {
            bitmapUtils = new com.lidroid.xutils.BitmapUtils(context);
        }
        return bitmapUtils;
    }

    public static String getRealPathFromUri(Context context, Uri contentUri) {
        int sdkVersion = Build.VERSION.SDK_INT;
        // Document Uris exist only from KITKAT on, so older versions query the Uri as it is.
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            return getRealPathFromUriAboveApi19(context, contentUri);
        } else {
            return getRealPathFromUriBelowAPI19(context, contentUri);
        }
    }

    public static String getRealPathFromUriBelowAPI19(Context context, Uri contentUri) {
        return getDataColumn(context, contentUri, null, null);
    }

    public static String getRealPathFromUriAboveApi19(Context context, Uri uri) {
        String filePath = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // 如果是document类型的 uri, 则通过document id来进行处理
            String documentId = DocumentsContract.getDocumentId(uri);
            if (isMediaDocument(uri)) { // MediaProvider
                // 使用':'分割
                String id = documentId.split(":")[1];

                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = {id};
                filePath = getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection,
                        selectionArgs);
            } else if (isDownloadsDocument(uri)) { // DownloadsProvider
                // The downloads document id is appended as a number to the public downloads Uri,
                // and a non-numeric id makes Long.valueOf throw.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(documentId));

                filePath = getDataColumn(context, contentUri, null, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            filePath = getDataColumn(context, uri, null, null);
        } else if ("file".equals(uri.getScheme())) {
            filePath = uri.getPath();
        }
        return filePath;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // Only the first row is read. No cursor, no rows or any exception gives null, and
            // finally closes the cursor even after the return inside try.
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(projection[0]);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            // 查询失败时返回 null
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }


}
