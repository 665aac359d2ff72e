/*
 * Receives push messages and registration tokens and turns the messages into system notifications.
 * onMessageReceived reads the data payload's type, stores the message and the channel id in
 * fields, and hands title and body to showNotification. Most types post at once, with a tap target
 * chosen by type; the "image" type starts a LoadImage task that downloads the picture off the main
 * thread and posts a big-picture notification when it arrives, reading the channel id from the
 * shared field. New tokens are saved to private preferences and then passed on for sending.
 */
package com.welledor.ig;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.welledor.ig.activities.HomeActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

/**
 * Push Notifications
 */

public class MyFirebaseMessagingService extends FirebaseMessagingService
{

    private static final String TAG = "MyFirebaseMsgService";
    Bitmap image;
    RemoteMessage remoteMessage;
    String channelId;


    private void sendRegistrationToServer(String token)
    {
        // The token is committed synchronously under "token" in the "prefs" file before the send
        // is started, so it is already on disk by then.
        SharedPreferences preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", token);
        editor.commit();
        (new JsonData(this)).sendTokenToServer(true);
    }

    private void showNotification(String title, String message, String type, String imageUrl)
    {
        NotificationCompat.Builder notificationBuilder;

        Intent intent;
        // Type matching ignores case; "update" opens this app's store listing through ACTION_VIEW,
        // while "normal" and any other type open HomeActivity.
        if (type.equalsIgnoreCase("normal"))
            intent = new Intent(this, HomeActivity.class);
        else if (type.equalsIgnoreCase("update"))
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
        else
            intent = new Intent(this, HomeActivity.class);

        // The image case returns before the intent is used; LoadImage builds its own HomeActivity
        // intent once the picture is loaded.
        if (type.equalsIgnoreCase("image"))
        {
            new LoadImage().execute(imageUrl);
            return;
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire once, and FLAG_IMMUTABLE keeps other senders
        // from filling in the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_stat_ic_notification)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on API 26 and up; creating an existing channel again does not add a
        // second one, so this runs for every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT));

        // A random id below 9999 makes each notification a new entry instead of replacing the last
        // one, though two messages can draw the same id, and then the later replaces the earlier.
        notificationManager.notify(new Random().nextInt(9999) /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage rm)
    {
        try
        {
            // Read the type (and image url) from the data payload.
            remoteMessage = rm;
            // A missing type makes equalsIgnoreCase throw, as does a message with no notification
            // part at getNotification(); both land in the catch, which only logs, so nothing is
            // shown.
            String type = (String) remoteMessage.getData().get("type");
            String url;
            // Only the image type reads the url key; other types pass the string "null", which
            // showNotification does not use for them.
            if (type.equalsIgnoreCase("image"))
            {
                url = (String) remoteMessage.getData().get("url");
            }
            else
                url = "null";

            // channelId is stored in the field before showNotification because LoadImage reads it
            // from there later, when its download ends.
            channelId = getString(R.string.default_notification_channel_id);

            showNotification(rm.getNotification().getTitle(), rm.getNotification().getBody(), type, url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token)
    {
        // Called when the messaging library issues a new registration token.
        sendRegistrationToServer(token);
    }


    /**
     * Title and body are read from the message that was current when the task was created,
     * not when the download finishes.
     */
    private class LoadImage extends AsyncTask<String, String, Bitmap>
    {
        /**
         * Copied from the outer field when the task object is constructed, on the thread that
         * creates it.
         */
        private final RemoteMessage remoteMessage = MyFirebaseMessagingService.this.remoteMessage;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        }

        @Override
        protected Bitmap doInBackground(String... args)
        {
            try
            {
                // The cast assumes getContent hands back an InputStream; decodeStream returns null
                // for bytes it cannot decode, and any exception is only logged.
                image = BitmapFactory.decodeStream((InputStream) new URL(args[0]).getContent());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // The returned bitmap is passed to onPostExecute, which runs on the main thread.
            return image;
        }

        @Override
        protected void onPostExecute(Bitmap image)
        {
            NotificationCompat.Builder notificationBuilder;
            // With no bitmap nothing is posted at all, not even a text-only notification.
            if (image != null)
            {
                Intent intent = new Intent(MyFirebaseMessagingService.this, HomeActivity.class);


                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this,
                        0 /* Request code */, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notificationBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, channelId)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setSmallIcon(R.mipmap.ic_stat_ic_notification)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getNotification().getBody()))
                        .setContentTitle(remoteMessage.getNotification().getTitle())
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);


                // setStyle keeps only the last style, so this big-picture style replaces the
                // BigTextStyle set above, and the body becomes the summary line under the picture.
                NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle().bigPicture(image);
                s.setSummaryText(remoteMessage.getNotification().getBody());
                notificationBuilder.setStyle(s);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, "Channel human readable title", importance);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // Same random-id scheme as showNotification.
                notificationManager.notify(new Random().nextInt(9999) /* ID of notification */, notificationBuilder.build());
            }
        }
    }

}
