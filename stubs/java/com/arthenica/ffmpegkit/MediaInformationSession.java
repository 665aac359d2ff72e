// Stand-in for ffmpeg-kit: one run of Debian's ffprobe, its JSON read into MediaInformation.
package com.arthenica.ffmpegkit;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInformationSession extends AbstractSession {
    private MediaInformation mediaInformation;

    MediaInformationSession(String[] arguments) {
        super(arguments);
    }

    void run() {
        run("ffprobe");
        if (!ReturnCode.isSuccess(getReturnCode())) return;
        try {
            mediaInformation = new MediaInformation(new JSONObject(getOutput()));
        } catch (JSONException e) {
            mediaInformation = null;
        }
    }

    public MediaInformation getMediaInformation() {
        return mediaInformation;
    }
}
