/*
 * Turns a Uri into a file path. A file Uri gives its own path, and a content Uri is looked up
 * through the content resolver for the MediaStore DATA column of its first row. Any other scheme,
 * or a missing one, gives null.
 */
package com.sytetra.android.BeMakeup.libapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

// The file path behind a file:// or media content:// Uri; null when there is none.
public class UriToUrl {
    public static String get(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equals(uri.getScheme())) {
            return null;
        }
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
