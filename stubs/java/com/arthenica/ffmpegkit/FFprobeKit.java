// Stand-in for ffmpeg-kit: runs Debian's ffprobe and reads its JSON output.
package com.arthenica.ffmpegkit;

public class FFprobeKit {
    public static MediaInformationSession getMediaInformation(String path) {
        MediaInformationSession session = new MediaInformationSession(new String[]{
                "-v", "quiet", "-hide_banner", "-print_format", "json", "-show_format", "-show_streams", "-i", path});
        session.run();
        return session;
    }
}
