package com.welledor.ig;

import androidx.startup.InitializationProvider;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

/**
 * The app as Android starts it: the manifest's providers (the initialisers' one: WorkManager, process
 * lifecycle; Picasso's) run before the Application's onCreate. Robolectric starts no provider by itself.
 */
public class ScribblTestApp extends ScribblApp {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(InitializationProvider.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
        super.onCreate();
    }
}
