/*
 * Runs on a worker thread and reads and writes fields of VideoDrawingActivity directly, posting
 * each scroll to the UI thread and sleeping between frames. The activity field must be set before
 * run is called.
 */
package com.welledor.ig.activities;

/**
 * Scrolls one frame at a time on the UI thread, every 1000/fps ms (30 fps gives 33 ms), until the
 * last frame or until isPlaying is cleared.
 */
class FramePlaybackRunnable implements Runnable {
    VideoDrawingActivity activity;

    @Override
    public void run() {
        // A local copy, so this loop never advances activity.currentPosition itself.
        int currentPosition = activity.currentPosition;

        while (currentPosition < activity.totalFrames && activity.isPlaying) {
            // Captured in a final variable so the posted lambda scrolls to this frame even after
            // the counter moves on.
            final int frame = currentPosition++;
            activity.runOnUiThread(() -> activity.scrollTo(frame));
            try {
                // Integer division: 30 fps gives 33 ms. An fps of 0 would throw an
                // ArithmeticException here.
                Thread.sleep(1000 / activity.fps);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Cleared after the last frame as well, so the activity sees playback as stopped.
        activity.isPlaying = false;

    }
}
