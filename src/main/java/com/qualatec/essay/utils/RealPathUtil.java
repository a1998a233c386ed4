/*
 * Turns an image Uri into a file Uri by asking the content resolver for its DATA column.
 */
package com.qualatec.essay.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class RealPathUtil {

    /**
     * 图片的 content Uri 转为其真实路径的 file Uri；file Uri 原样返回，查不到时为 null
     */
    public static Uri getUriFromRealPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri;
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read; a null cursor or no row gives null, and the cursor is
            // closed on every path after the query.
            return cursor.moveToFirst() ? Uri.fromFile(new File(cursor.getString(0))) : null;
        } finally {
            cursor.close();
        }
    }
}
