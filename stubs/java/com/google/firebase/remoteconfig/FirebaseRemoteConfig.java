// Stand-in for Firebase Remote Config: the service can't be reached from here, so a fetch activates
// nothing and no remote values are held.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Map<String, FirebaseRemoteConfigValue> getAll() {
        // Always empty here; the real getAll gives every activated and default value.
        return Collections.emptyMap();
    }

    public Task<Boolean> fetchAndActivate() {
        return new Task<>();
    }
}
