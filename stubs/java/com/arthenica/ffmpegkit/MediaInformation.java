// Stand-in for ffmpeg-kit: the "format" and "streams" of ffprobe's JSON output.
package com.arthenica.ffmpegkit;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the bitrate and the streams are read; the library's class also offers getters such as
 * getDuration and getFormat.
 */
public class MediaInformation {
    private final JSONObject format;
    private final List<StreamInformation> streams = new ArrayList<>();

    MediaInformation(JSONObject json) {
        JSONObject format = json.optJSONObject("format");
        this.format = format != null ? format : new JSONObject();
        JSONArray streams = json.optJSONArray("streams");
        for (int i = 0; streams != null && i < streams.length(); i++) {
            this.streams.add(new StreamInformation(streams.optJSONObject(i)));
        }
    }

    public String getBitrate() {
        return format.optString("bit_rate", null);
    }

    public List<StreamInformation> getStreams() {
        return streams;
    }
}
