/*
 * Downloads the zip for one animation name into a directory, extracts it there when the download
 * completed, and then always posts message 0 to the given handler, whether it succeeded or not.
 * Run it off the main thread, since it does blocking network and file I/O.
 */
package com.welledor.ig.zippedAnimClasses;

import android.os.Handler;
import android.os.Message;

import com.welledor.ig.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class StickersThreadd implements Runnable {
    public static final String TAG = "StickersThread";
    String animName;
    String saveDirectory;

    Handler handler;
    private boolean downloaded;

    /**
     * Leaves all fields null; run needs the three-argument constructor because sendMessage uses
     * handler.
     */
    public StickersThreadd() {
    }

    public StickersThreadd(String animName, String saveDirectory, Handler handler) {
        this.handler = handler;
        this.saveDirectory = saveDirectory;
        this.animName = animName;
    }

    private void downloadZip() {
        try {
            String url = "https://anims.example/anims/"+animName+".zip?inline=false";
            URL u = new URL(url);
            InputStream is = u.openStream();

            byte[] buffer = new byte[1024];
            int length;

            FileOutputStream fos = new FileOutputStream(saveDirectory + File.separator + animName + ".zip");
            // read returns -1 at end of stream, which ends the loop.
            while ((length = is.read(buffer, 0, 1024)) >= 0) {
                fos.write(buffer, 0, length);
            }
            fos.flush();
            fos.close();
            downloaded = true;

        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the partial zip is deleted and downloaded stays false, so run skips
            // extraction.
            new File(saveDirectory + File.separator + animName + ".zip").delete();
        }
    }

    private void unzipFile() {
        FileUtils.unzip(saveDirectory + File.separator + animName + ".zip", saveDirectory);
    }

    @Override
    public void run() {

        downloadZip();
        if (downloaded) {
            unzipFile();
        }

        sendMessage();
    }

    public void sendMessage(){
        // The same what (0) and text are sent on success and failure, so the receiver cannot tell
        // them apart.
        Message message = handler.obtainMessage(0,"Thread Completed");
        message.sendToTarget();
    }

}
