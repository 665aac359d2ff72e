// Stand-in for ffmpeg-kit: one stream of ffprobe's JSON output.
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

/**
 * ffmpeg-kit's adds typed getters such as getType.
 */
public class StreamInformation {
    private final JSONObject properties;

    StreamInformation(JSONObject properties) {
        this.properties = properties;
    }

    public JSONObject getAllProperties() {
        return properties;
    }
}
