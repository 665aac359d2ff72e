/*
 * Downloads one file from a URL into a directory on a background thread, then reports back to a
 * Handler. run picks the download by the URL's ending: text goes to a fixed metadata file and
 * anything else to a numbered PNG frame. The four-argument constructor must be used before run,
 * because run reads url and handler directly.
 */
package com.welledor.ig;

import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

public class StickersThread implements Runnable {

    public static final String TAG = StickersThread.class.getSimpleName();
    /**
     * Names the PNG file and becomes the Message "what" value, so the receiver can tell which
     * frame finished.
     */
    int frameIndex;
    Handler handler;
    String url, outputDir;

    public StickersThread() {
    }

    private void downloadPNG(String sUrl) {

        try {

            URL url = new URL(sUrl);
            InputStream inputStream = url.openStream();
            // outputDir is joined with no separator, so it must end with one. For example,
            // frameIndex 7 becomes "anim_00007.png", and 123 becomes "anim_000123.png".
            OutputStream outputStream = new FileOutputStream(outputDir + "anim_000" + (String.format(Locale.ENGLISH, "%02d", frameIndex)) + ".png");

            byte[] buffer = new byte[1024];
            int byteLength;

            // read returns -1 at end of stream, which ends the loop. Only the bytes actually read
            // are written on each pass.
            while ((byteLength = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                outputStream.write(buffer, 0, byteLength);
            }
            outputStream.flush();
            outputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadText(String sUrl) {

        try {

            URL url = new URL(sUrl);
            InputStream inputStream = url.openStream();
            // Every text download writes to the same "metadata.txt", replacing the earlier one.
            OutputStream outputStream = new FileOutputStream(outputDir + "metadata.txt");

            byte[] buffer = new byte[1024];
            int byteLength;

            while ((byteLength = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                outputStream.write(buffer, 0, byteLength);
            }
            outputStream.flush();
            outputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {

        if (url.endsWith(".txt")) {
            downloadText(url);
        } else {
            downloadPNG(url);
        }

        // Runs after either branch, even when the download threw and was caught, so a completion
        // message does not mean the file was written.
        sendMessage(frameIndex, "Thread Completed");
    }


    public void sendMessage(int what, String msg) {
        Message message = handler.obtainMessage(what, msg);
        message.sendToTarget();
    }

    public StickersThread(int frameIndex, String url, String outputDir, final Handler handler) {
        this.frameIndex = frameIndex;
        this.handler = handler;
        this.url = url;
        this.outputDir = outputDir;
    }
}
