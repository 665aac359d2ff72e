/*
 * Wraps the activity result API to check and request a list of runtime permissions. The
 * constructor registers a launcher with the activity. request reports held permissions at once and
 * otherwise launches the system prompt. Both paths end in the callback's granted or refused
 * method, decided by hasPermissions. getPermissions supplies the media permission set for the
 * running Android version.
 */
package com.welledor.ig;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

/**
 * Asks for a set of runtime permissions and reports the answer to its callback. The result comes
 * back through the activity's result registry, so the requester must be made in onCreate and no
 * activity needs onRequestPermissionsResult.
 */
public class AppPermissionRequester {

    public interface PermissionCallback {
        void permissionGranted();

        void permissionRefused();
    }

    private final ComponentActivity activity;
    private final String[] permissions;
    private final PermissionCallback callback;
    private final ActivityResultLauncher<String[]> launcher;

    public AppPermissionRequester(ComponentActivity activity, String[] permissions, PermissionCallback callback) {
        this.activity = activity;
        this.permissions = permissions;
        this.callback = callback;
        // registerForActivityResult must be called before the activity is started, which is why
        // the launcher is made here. The result map is not read; all permissions are checked again
        // instead, so one refusal among several counts as refused.
        launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            // A null callback is allowed, and then the answer is dropped.
            if (callback == null) return;
            if (hasPermissions()) callback.permissionGranted();
            else callback.permissionRefused();
        });
    }

    /**
     * The media permissions for picking images and videos and saving videos on this Android
     * version.
     */
    public static String[] getPermissions() {
        // Android 13 and later split media reading into image and video permissions. Android 10 to
        // 12 ask for read access only, and earlier versions also ask for write access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public boolean hasPermissions() {
        // Every permission must be granted for this to give true. An empty array gives true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Held permissions are reported as granted at once; otherwise the system asks the user.
     */
    public void request() {
        // When everything is already held, the callback runs synchronously and no dialog is shown.
        if (hasPermissions()) {
            if (callback != null) callback.permissionGranted();
        } else {
            launcher.launch(permissions);
        }
    }
}
