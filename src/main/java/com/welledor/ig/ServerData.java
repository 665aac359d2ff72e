/*
 * Supplies JSON text for the app feed and the animation list. Each method reads a string through
 * PhUtils under a fixed key and returns it if JsonUtils accepts it as JSON.
 */
package com.welledor.ig;

import android.content.Context;

import com.welledor.ig.utils.FileUtils;
import com.welledor.ig.utils.JsonUtils;
import com.welledor.ig.utils.PhUtils;

public class ServerData {

    public static String getAppData( Context context) {

        String storeDataJson = PhUtils.getConfigString("scribbl_feed_v2", "");

        // Otherwise the packaged res/raw copy is returned as read, with no second JSON check.
        if(!JsonUtils.isJSONValid(storeDataJson)) {
            storeDataJson = FileUtils.getTextFromRaw(context, R.raw.scribbl_feed_v2);
        }

        return storeDataJson;
    }

    public static String getAnimationsData( Context context) {

        String groupsJsonData = PhUtils.getConfigString("scribbl_animations", "");

        if(!JsonUtils.isJSONValid(groupsJsonData)) {
            groupsJsonData = FileUtils.getTextFromRaw(context, R.raw.scribbl_animations);
        }

        return groupsJsonData;
    }
}
