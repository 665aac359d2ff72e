/*
 * Callback interface with one method for a granted permission and one for a refused permission.
 */
package com.welledor.ig;

public interface PermissionCallback {

    public void permissionGranted();
    public void permissionRefused();

}
