/*
 * Static helpers to copy files, recreate and delete folders, read raw text resources and extract
 * zip archives. Errors are logged and swallowed rather than thrown, so callers get no failure
 * signal; getTextFromRaw returns an empty string on failure instead. copyFile and deleteDirectory
 * call Apache Commons IO, while copyFileLegacy and deleteDirectoryRecursively do the same work
 * with plain streams and File calls.
 */
package com.welledor.ig.utils;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

public class FileUtils {
    public static void copyFile(File source, File destination){
        try {
            org.apache.commons.io.FileUtils.copyFile(source,destination);
        } catch (Exception e) {
            Timber.e(e);
        }
    }
    /**
     * Returns quietly when the source is missing, deletes an existing destination first, then
     * copies in 1 KB chunks; both streams are closed in finally, and close errors are ignored.
     */
    private static void copyFileLegacy(File source, File destination) {
        InputStream is = null;
        OutputStream os = null;
        try {
            if (!source.exists()) return;
            if (destination.exists())
                destination.delete();
            is = new FileInputStream(source);
            os = new FileOutputStream(destination);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (IOException e) {
            Timber.e(e);
        } finally {
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (IOException ignored) {

            }
        }
    }
    /**
     * Leaves an empty folder: an existing one is deleted with all its contents and then created
     * again, so anything already inside is lost.
     */
    public static void createFolder(File folder) {
        try {
            if (folder.exists())
                deleteDirectory(folder);
            folder.mkdirs();
        } catch (Exception e) {
            Timber.e(e);
        }
    }
    public static void deleteDirectory(File folder) {
        try{
            org.apache.commons.io.FileUtils.deleteDirectory(folder);
        }catch (Exception e){
            Timber.e(e);
        }
    }
    /**
     * Deletes depth-first, because File.delete fails on a folder that is not empty. It returns
     * false at the first failed child and leaves the rest in place.
     */
    private static boolean deleteDirectoryRecursively(File folder) {
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!deleteDirectoryRecursively(f))
                        return false;
                }
            }
        }
        return folder.delete();
    }

    public static String getTextFromRaw(Context context, int resId) {
        try {
            Resources res = context.getResources();
            InputStream in_s = res.openRawResource(resId);

            try (BufferedReader br = new BufferedReader(new InputStreamReader(in_s))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null)  {
                    // readLine strips line breaks and none are added back, so a resource holding
                    // "a\nb" comes back as "ab".
                    sb.append(line);
                }
                return sb.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Each entry name goes through resolveEntry before anything is written. A directory entry is
     * created with mkdir, one level only. The zip is deleted only after every entry is extracted.
     * Any exception, such as an entry that resolves outside dstDir, stops extraction, keeps the
     * zip and leaves the files written so far.
     */
    public static void unzip(File zipFile, File dstDir){
        try {
            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                File target = resolveEntry(dstDir, ze.getName());
                if (ze.isDirectory())
                    target.mkdir();
                else {
                    FileOutputStream fout = new FileOutputStream(target);
                    BufferedOutputStream bufferOut = new BufferedOutputStream(fout);
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    while ((read = zis.read(buffer)) != -1) {
                        bufferOut.write(buffer, 0, read);
                    }
                    zis.closeEntry();
                    bufferOut.close();
                    fout.close();
                }
            }
            zis.close();
            zipFile.delete();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private static File resolveEntry(File dstDir, String name) throws IOException {
        File target = new File(dstDir, name);
        String base = dstDir.getCanonicalPath();
        // Adding the separator stops a sibling folder that shares the prefix from passing; with
        // base /data/out, /data/outside/x does not start with "/data/out/".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String path = target.getCanonicalPath();
        // Canonical paths resolve ".." parts, so an entry such as "../x" ends up outside base and
        // is rejected here.
        if (!path.equals(base) && !path.startsWith(prefix))
            throw new IOException("Zip entry outside destination: " + name);
        return target;
    }
}
