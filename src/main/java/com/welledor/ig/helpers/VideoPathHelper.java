/*
 * Stateless helper that turns a picked video uri into a local file path, trying the cheapest route
 * first. The copy always goes to the same cache file, so each copying call overwrites the previous
 * copy, and a path returned earlier then refers to the new content.
 */
package com.welledor.ig.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoPathHelper {

    /**
     * A file path ffmpeg can read for a picked video: the path of a file uri, the media store file
     * of a content uri, else a copy of the content in the cache folder. Returns null if it cannot
     * be read.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // The cursor is closed by try-with-resources; any query failure is caught so the copy
        // route is tried instead.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = column >= 0 ? cursor.getString(column) : null;
                // The DATA path is used only when it is readable, since the file it names may
                // exist but be closed to this app.
                if (path != null && new File(path).canRead()) return path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        File copy = new File(context.getCacheDir(), "picked_video");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            // If no stream is available, null is returned and the empty cache file created by the
            // output stream is left behind.
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return copy.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy gives null, like an unreadable uri.
            return null;
        }
    }
}
