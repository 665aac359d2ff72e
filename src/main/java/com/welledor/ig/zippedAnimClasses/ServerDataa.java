/*
 * Supplies the feed and animation JSON strings from remote config, falling back to bundled raw
 * resources when the remote value is not valid JSON. It also moves the device's push-message topic
 * subscription between "free" and "pro" according to whether a purchase is active.
 */
package com.welledor.ig.zippedAnimClasses;

import android.content.Context;

import com.welledor.ig.R;
import com.welledor.ig.utils.FileUtils;
import com.welledor.ig.utils.JsonUtils;
import com.welledor.ig.utils.PremiumHelperUtils;
import com.google.firebase.messaging.FirebaseMessaging;

public class ServerDataa {

    public static String getAppData(Context context) {
        String data = PremiumHelperUtils.getConfigString("scribbl_feed","");
        // fall back to the bundled copy when the remote config is not valid JSON
        if (!JsonUtils.isJSONValid(data))data= FileUtils.getTextFromRaw(context,R.raw.scribbl_feed);
        return data;
    }

    public static String getAnimationsData(Context context) {
        String data = PremiumHelperUtils.getConfigString("scribbl_animations","");
        if (!JsonUtils.isJSONValid(data))data= FileUtils.getTextFromRaw(context,R.raw.scribbl_animations);
        return data;
    }

    /**
     * Each branch leaves the opposite topic so the device does not stay in both; it reflects
     * purchase state at call time only, so it must be called again when that state changes.
     */
    public static void subscribeToTopic(){
        if(PremiumHelperUtils.hasActivePurchase()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("free");
            FirebaseMessaging.getInstance().subscribeToTopic("pro");
        }else{
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pro");
            FirebaseMessaging.getInstance().subscribeToTopic("free");
        }
    }

}
