// Stand-in for ffmpeg-kit: one run of Debian's ffmpeg, reporting its progress lines as Statistics.
package com.arthenica.ffmpegkit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegSession extends AbstractSession {
    private static final Pattern FRAME = Pattern.compile("frame=\\s*(\\d+)");
    private static final Pattern TIME = Pattern.compile("time=\\s*(-?)(\\d+):(\\d+):([\\d.]+)");

    FFmpegSession(String[] arguments) {
        super(arguments);
    }

    void run() {
        run("ffmpeg", "-nostdin");
    }

    @Override
    void onLine(String line) {
        StatisticsCallback callback = FFmpegKitConfig.statisticsCallback;
        Matcher frame = FRAME.matcher(line);
        if (callback == null || !frame.find()) return;
        Matcher time = TIME.matcher(line);
        double ms = 0;
        if (time.find()) {
            ms = (Integer.parseInt(time.group(2)) * 3600 + Integer.parseInt(time.group(3)) * 60
                    + Double.parseDouble(time.group(4))) * 1000;
            if (!time.group(1).isEmpty()) ms = -ms;
        }
        // Only the frame number and time are passed on; real ffmpeg-kit statistics also report
        // fps, size, bitrate and speed.
        callback.apply(new Statistics(Integer.parseInt(frame.group(1)), ms));
    }
}
