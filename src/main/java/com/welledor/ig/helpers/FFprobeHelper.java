/*
 * Probes a media file once, in the constructor, and exposes its first video stream through typed
 * getters. The constructor stores the whole MediaInformation, then setupVideoStreamProperties
 * keeps the property JSON of the first stream whose codec_type is video; every getter except
 * getInfo and getBitrate reads that JSON. Nothing here throws: the constructor stops early on a
 * failed probe, and each getter catches its own exceptions, logs them and returns a default. An
 * unreadable file therefore gives 0 for size, bitrate, duration and rotation, and 30 for fps.
 */
package com.welledor.ig.helpers;

import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.SessionState;
import com.arthenica.ffmpegkit.StreamInformation;

import org.json.JSONArray;
import org.json.JSONObject;

public class FFprobeHelper {
    private static final String KEY_CODEC_TYPE = "codec_type";
    private static final String VALUE_VIDEO = "video";

    private static final String KEY_DURATION = "duration";

    private static final String KEY_ROTATE = "rotate";
    private static final String KEY_ROTATION = "rotation";

    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";

    private static final String KEY_R_FRAME_RATE = "r_frame_rate";

    private static final String KEY_SIDE_DATA_LIST = "side_data_list";
    private static final String KEY_SIDE_DATA_TYPE = "side_data_type";
    private static final String VALUE_DISPLAY_MATRIX = "Display Matrix";

    private static final String KEY_TAGS = "tags";


    /**
     * JSON properties of the chosen video stream; stays null when probing fails or the file has no
     * video stream, which sends every reading getter to its default.
     */
    private JSONObject properties;
    private MediaInformation info;

    public FFprobeHelper(String path){

        try {
            MediaInformationSession session = FFprobeKit.getMediaInformation(path);
            // Only a COMPLETED session carries usable media information; otherwise info and
            // properties both stay null.
            if(session==null || session.getState()!= SessionState.COMPLETED){
                return;
            }
            info=session.getMediaInformation();
            if(info==null){
                return;
            }
            setupVideoStreamProperties();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setupVideoStreamProperties(){
        boolean found=false;
        try {
            // The found flag ends the scan at the first video stream, so a file with several video
            // streams reports only the first.
            for(int i=0;!found && i<info.getStreams().size();i++){
                StreamInformation streamInfo=info.getStreams().get(i);
                JSONObject props=streamInfo.getAllProperties();
                // A stream without codec_type is logged and skipped, and the scan goes on to the
                // next stream.
                try {
                    String type=props.getString(KEY_CODEC_TYPE).trim();
                    if(type.equalsIgnoreCase(VALUE_VIDEO)){
                        properties=props;
                        found=true;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public int getBitrate(){
        int bitrate=0;
        try {
            // Reads the bitrate from the MediaInformation rather than from the stream JSON; a
            // value with a fraction or beyond int range fails to parse and gives 0.
            if(info!=null && info.getBitrate()!=null)
                bitrate=Integer.parseInt(info.getBitrate().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitrate;
    }
    public long getDuration(){
        float duration=0;
        try {
            // Duration is a decimal seconds string, e.g. "12.345" becomes 12.345f and then 12345
            // ms; the long cast drops any fraction of a millisecond.
            String string=properties.getString(KEY_DURATION).trim();
            duration=Float.parseFloat(string);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (long) (duration*1000);
    }
    public int getFps(){
        int fps=30;
        try {
            // r_frame_rate is a fraction: "30000/1001" splits at the slash into 30000 and 1001,
            // whose quotient 29.97 rounds to 30. A value without a slash makes indexOf return -1,
            // substring throws, and the default 30 is kept.
            String string=properties.getString(KEY_R_FRAME_RATE).trim();
            int start=0;
            int end=string.indexOf("/");
            float num=Float.parseFloat(string.substring(start,end));
            start=end+1;
            end=string.length();
            float denom=Float.parseFloat(string.substring(start,end));
            fps= Math.round(num/denom);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fps;
    }
    public int getHeight(){
        int height=0;
        try {
            // Returns the stored height as is; it is not swapped for rotation, so callers combine
            // it with getRotation when they need display size.
            String string=properties.getString(KEY_HEIGHT).trim();
            height=Integer.parseInt(string);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }

    public MediaInformation getInfo() {
        return info;
    }
    public int getRotation(){
        int rotation=0;
        boolean found=false;
        try {
            // A rotate tag is checked first and wins; the display matrix side data is read only
            // when no such tag exists.
            if(properties.has(KEY_TAGS)){
                // The tags object is read back as a string and parsed again into a new JSONObject
                // before the rotate key is looked up.
                JSONObject tags = new JSONObject(properties.getString(KEY_TAGS));
                if(tags.has(KEY_ROTATE)){
                    rotation=Integer.parseInt(tags.getString(KEY_ROTATE));
                    found=true;
                }
            }
            if(!found && properties.has(KEY_SIDE_DATA_LIST)){
                JSONArray sideDataList = properties.getJSONArray(KEY_SIDE_DATA_LIST);
                for (int i=0;i<sideDataList.length();i++){
                    JSONObject sideData = sideDataList.getJSONObject(i);
                    // Side data without side_data_type makes getString throw, which ends the scan
                    // through the outer catch and leaves rotation at 0.
                    if(sideData.getString(KEY_SIDE_DATA_TYPE).equalsIgnoreCase(VALUE_DISPLAY_MATRIX)){
                        if(sideData.has(KEY_ROTATION)){
                            rotation=sideData.getInt(KEY_ROTATION);
                            // Display matrix rotation can be negative; adding 360 maps e.g. -90 to
                            // 270, so values from -359 to -1 land in 1..359.
                            if(rotation<0)rotation+=360;
                            break;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return rotation;
    }
    public int getWidth(){
        int width=0;
        try {
            // Returns the stored width without swapping for rotation, like getHeight.
            String string=properties.getString(KEY_WIDTH).trim();
            width=Integer.parseInt(string);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return width;
    }

}
