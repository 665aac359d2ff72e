// Stand-in for ffmpeg-kit: one progress line of ffmpeg ("frame=  45 fps= 30 ... time=00:00:01.50 ...").
package com.arthenica.ffmpegkit;

/**
 * ffmpeg-kit's Statistics also carries fps, quality, size, bitrate and speed.
 */
public class Statistics {
    private final int videoFrameNumber;
    private final double time;

    public Statistics(int videoFrameNumber, double time) {
        this.videoFrameNumber = videoFrameNumber;
        this.time = time;
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }

    /** Output time written so far, in milliseconds. */
    public double getTime() {
        return time;
    }
}
