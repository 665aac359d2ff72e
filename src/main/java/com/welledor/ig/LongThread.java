/*
 * Downloads one URL into a file inside a directory on whatever thread runs it, then reports back
 * through a Handler. run picks the target by suffix: a URL ending in ".txt" is saved as
 * metadata.txt, anything else as a numbered PNG frame. Each instance carries its own id, URL,
 * directory and handler, so several can run at once and the handler tells them apart by the
 * message's what field.
 */
package com.welledor.ig;

import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class LongThread implements Runnable
{
    public static final String TAG = "LongThread";
    int threadId;
    Handler handler;
    String url;
    String directory;

    public LongThread()
    {

    }

    public LongThread(int threadId, String url, String directory, Handler handler)
    {
        this.threadId = threadId;
        this.handler = handler;
        this.url = url;
        this.directory = directory;
    }

    private void downloadPNG(String url)
    {
        try
        {
            URL link = new URL(url);
            InputStream in = link.openStream();
            FileOutputStream out;

            // The id is zero-padded to at least two digits after "anim_000": id 7 gives
            // anim_00007.png, id 123 gives anim_000123.png. directory is joined as is, so it must
            // end with a separator.
            out = new FileOutputStream(directory + "anim_000" + String.format(Locale.ENGLISH, "%02d", threadId) + ".png");

            byte[] buffer = new byte[1024];
            int bytesRead;
            // read returns -1 only at end of stream, so the loop copies in chunks of up to 1024
            // bytes until then.
            while ((bytesRead = in.read(buffer, 0, buffer.length)) >= 0)
                out.write(buffer, 0, bytesRead);

            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void downloadText(String url)
    {
        try
        {
            URL link = new URL(url);
            InputStream in = link.openStream();
            FileOutputStream out;

            out = new FileOutputStream(directory + "metadata.txt");

            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(buffer, 0, buffer.length)) >= 0)
                out.write(buffer, 0, bytesRead);

            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void run()
    {

        String returnText;
        if (url.endsWith(".txt"))
        {
            downloadText(url);
        }
        else
        {
            downloadPNG(url);
        }
        // The message is sent whether or not the download succeeded, because both download methods
        // catch their exceptions and only log them.
        returnText = "Thread Completed";
        sendMessage(threadId, returnText);
    }

    public void sendMessage(int id, String text)
    {
        // obtainMessage(what, obj) puts the thread id in what and the text in obj; handler is set
        // only by the four-argument constructor.
        Message m = handler.obtainMessage(id, text);
        m.sendToTarget();
    }
}
