/*
 * Sets up the app for tests the way Android starts it: first a content handler factory that
 * returns the raw input stream of each connection, then every content provider the manifest lists,
 * and only then ScribblApp's own onCreate.
 */
package com.welledor.ig;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * The app as Android starts it: the manifest's content providers (the initialisers of WorkManager
 * and the process lifecycle, Picasso's) are created before the Application's onCreate. Robolectric
 * creates no provider by itself. Android's runtime has no content handlers: URLConnection.getContent()
 * hands back the response's stream, where the desktop JVM would make an image object of an image.
 */
public class ScribblTestApp extends ScribblApp {
    @Override
    public void onCreate() {
        try {
            // The same handler serves every content type, so getContent always returns the
            // response's stream.
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error setByAnEarlierStart) {
            // The factory may be set once per JVM, and each Robolectric sandbox starts the app anew.
        }
        // If the package cannot be found, or a listed provider class is missing from the
        // classpath, startup fails with IllegalStateException.
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                // create(provider) passes the manifest's ProviderInfo, so each provider gets its
                // declared authority.
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
