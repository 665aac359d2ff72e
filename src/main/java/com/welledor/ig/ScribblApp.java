/*
 * Runs one-time setup in Application.onCreate, which the system calls before any activity of the
 * app is created.
 */
package com.welledor.ig;

import android.app.Application;

import com.telriro.storagehelper.HostingService;
import com.telriro.storagehelper.StorageHelper;
import com.welledor.ig.utils.PhUtils;

/**
 * Initialises the premium helper and the sticker storage before any activity starts: PhUtils and
 * StorageHelper throw until then.
 */
public class ScribblApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PhUtils.initialize(this);
        StorageHelper.initialize(this, HostingService.GCS, "scribbl");
    }
}
