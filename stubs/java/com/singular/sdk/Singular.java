// Stand-in for the Singular SDK: keeps the configuration it is started with and writes the revenue
// it is given to logcat.
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Singular {
    private static SingularConfig config;

    public static void init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
        Log.i("Singular", "init user=" + singularConfig.customUserId);
    }

    public static void adRevenue(SingularAdData data) {
        // Only logs, and only after init; the real SDK sends the revenue to Singular.
        if (config != null) Log.i("Singular", "adRevenue " + data);
    }

    public static void revenue(String currency, double amount, Object purchase, Map<String, Object> attributes) {
        if (config != null) Log.i("Singular", "revenue " + amount + " " + currency + " " + attributes);
    }
}
