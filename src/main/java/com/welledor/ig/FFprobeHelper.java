/*
 * Reads a file's media information with FFprobe once, in the constructor, and keeps the properties
 * of the first stream whose codec_type is video. Each getter parses one field of that stored JSON
 * and returns a default instead (0, or 30 for frame rate) when the field is missing or unparsable
 * or no video stream was found. A failure while searching the streams is logged to Crashlytics.
 */
package com.welledor.ig;

import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.StreamInformation;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class FFprobeHelper {

    MediaInformation mediaInfo;
    JSONObject videoStream;

    public FFprobeHelper(String path) {

        mediaInfo = FFprobe.getMediaInformation(path);

        // If FFprobe returns no information, videoStream stays null and each getter falls back to
        // its default through its catch block.
        if (mediaInfo != null) {
            setupVideoStreamProperties();
        }
    }

    private void setupVideoStreamProperties() {
        boolean videoFound = false;
        int pos = 0;
        try {
            // The search stops at the first video stream; pos moves forward before parsing, so a
            // stream without a codec_type is skipped, not retried.
            while (!videoFound && pos < mediaInfo.getStreams().size()) {
                StreamInformation streamInformation = mediaInfo.getStreams().get(pos);
                JSONObject obj = streamInformation.getAllProperties();
                pos++;

                try {
                    String type = obj.getString("codec_type");
                    if (type.trim().equalsIgnoreCase("video")) {
                        videoStream = obj;
                        videoFound = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("FFprobeHelper Crash : " + ex.getMessage());
            ex.printStackTrace();
        }
    }


    public long getDuration() {
        float duration;
        try {
            // The duration field is in seconds; "12.5" becomes 12500 milliseconds, and the
            // fractional milliseconds are truncated.
            duration = Float.parseFloat(videoStream.getString("duration").trim());
            return (long) (duration * 1000f);

        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public int getFps() {
        try {
            String fps = videoStream.getString("r_frame_rate").trim();
            // r_frame_rate is a "numerator/denominator" string; "30000/1001" gives 29.97, which
            // rounds to 30. A value without '/' makes substring throw, so the result is 30.
            float fps1 = Float.parseFloat(fps.substring(0, fps.indexOf("/")));
            float fps2 = Float.parseFloat(fps.substring(fps.indexOf("/") + 1));
            return Math.round(fps1 / fps2);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 30;
        }
    }

    public int getHeight() {
        try {
            return Integer.parseInt(videoStream.getString("height").trim());
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns null when FFprobe could not read the file.
     */
    public MediaInformation getInfo() {
        return mediaInfo;
    }

    public int getRotation() {
        try {
            // Rotation is read from the stream's tags object; a stream without a rotate tag gives
            // 0.
            JSONObject tags = new JSONObject(videoStream.getString("tags"));
            String rotation = tags.getString("rotate");
            return Integer.parseInt(rotation);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    public int getWidth() {
        try {
            return Integer.parseInt(videoStream.getString("width").trim());
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }
}
