package com.welledor.ig;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;

/**
 * The app as Android starts it: the manifest's initialisers' provider (WorkManager, process
 * lifecycle) runs before the Application's onCreate. Robolectric starts no provider by itself.
 */
public class ScribblTestApp extends ScribblApp {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(InitializationProvider.class);
        super.onCreate();
    }
}
