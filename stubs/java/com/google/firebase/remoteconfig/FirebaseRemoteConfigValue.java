// Stand-in for a Firebase Remote Config value.
package com.google.firebase.remoteconfig;

/**
 * Only asString here; the real interface also has asLong, asDouble, asBoolean and asByteArray.
 */
public interface FirebaseRemoteConfigValue {
    String asString();
}
