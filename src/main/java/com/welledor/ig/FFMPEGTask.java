/*
 * Starts ffmpeg through FFmpegKit asynchronously and turns its statistics into broadcasts on
 * ACTION_PROGRESS, with DONE as a value outside 0 to 100 that signals success. The statistics
 * callback is global to FFmpegKitConfig, so it is set for each run and cleared on completion and
 * on cancel. A task that starts while another is running replaces the other's callback.
 */
package com.welledor.ig;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.SessionState;

/**
 * Runs one ffmpeg command in the background and broadcasts its progress to
 * FFMPEGProgressBroadcast: 1 to 100 while frames are written, 999 once it has succeeded.
 */
public class FFMPEGTask {

    public static final String ACTION_PROGRESS = "com.welledor.ig.FFMPEG_PROGRESS";
    public static final String EXTRA_PERCENT = "percent";
    /**
     * Set above 100 so it can never be mistaken for a percentage.
     */
    public static final int DONE = 999;

    private final Context context;
    private FFmpegSession session;

    public FFMPEGTask(Context context) {
        // Keeps the application context, so a running command holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * totalFrames is the number of frames the command writes; the percentage is the share written
     * so far, capped at 100. With totalFrames 0 only the completion is sent.
     */
    public void executeTask(String[] command, int totalFrames) {
        FFmpegKitConfig.enableStatisticsCallback(statistics -> {
            if (totalFrames > 0)
                sendPercent(Math.min(100, statistics.getVideoFrameNumber() * 100 / totalFrames));
        });
        session = FFmpegKit.executeWithArgumentsAsync(command, completed -> {
            // Cleared first, so no statistics broadcast follows the completion.
            FFmpegKitConfig.enableStatisticsCallback(null);
            if (ReturnCode.isSuccess(completed.getReturnCode())) {
                sendPercent(DONE);
            } else {
                // A failed or cancelled run is only logged and sends nothing, so listeners never
                // get DONE for it.
                Log.i("FFMPEGTask", "ffmpeg ended with returnCode=" + completed.getReturnCode());
            }
        });
    }

    private void sendPercent(int percent) {
        Intent intent = new Intent(ACTION_PROGRESS);
        intent.putExtra(EXTRA_PERCENT, percent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Stops a command that is still running; it then ends as cancelled and sends no completion.
     */
    public void shutdown() {
        // FFmpegKit.cancel() with no session id stops every running session, not only this one.
        if (session != null && session.getState() == SessionState.RUNNING) {
            FFmpegKitConfig.enableStatisticsCallback(null);
            FFmpegKit.cancel();
        }
    }
}
