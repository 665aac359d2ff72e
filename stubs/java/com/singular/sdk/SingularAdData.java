// Stand-in for the Singular SDK's ad revenue record: a JSON object of its fields.
package com.singular.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class SingularAdData extends JSONObject {
    public SingularAdData(String adPlatform, String currency, double revenue) {
        set("ad_platform", adPlatform);
        set("ad_currency", currency);
        set("ad_revenue", revenue);
    }

    public SingularAdData withAdUnitId(String adUnitId) {
        return set("ad_unit_id", adUnitId);
    }

    public SingularAdData withNetworkName(String networkName) {
        return set("ad_network_name", networkName);
    }

    public SingularAdData withAdType(String adType) {
        return set("ad_type", adType);
    }

    private SingularAdData set(String key, Object value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
