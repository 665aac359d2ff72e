// Stand-in for the Singular SDK's configuration: the keys and the custom user id.
package com.singular.sdk;

public class SingularConfig {
    String customUserId;

    public SingularConfig(String apiKey, String secret) {
    }

    /**
     * apiKey and secret are ignored here; the real config keeps them for the SDK's requests to
     * Singular.
     */
    public SingularConfig withCustomUserId(String customUserId) {
        this.customUserId = customUserId;
        return this;
    }
}
