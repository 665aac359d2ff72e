/*
 * Finds or creates a MediaStore video entry by comparing the DATA column with the file's absolute
 * path, so an exported file can be handed to other apps as a content uri.
 */
package com.welledor.ig.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class VideoURIHelper {

    /**
     * The media store uri of a video file: its existing entry, else a new entry for the file.
     * Returns null when the file does not exist.
     */
    public static Uri getVideoContentUri(Context context, File videoFile) {
        String filePath = videoFile.getAbsolutePath();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?", new String[]{filePath}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                // The row id appended to the video collection uri gives that entry's own uri.
                return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
            }
        }
        // The file is only checked for once the lookup has found no entry.
        if (!videoFile.exists()) return null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, filePath);
        // insert returns null when the provider refuses the row.
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
