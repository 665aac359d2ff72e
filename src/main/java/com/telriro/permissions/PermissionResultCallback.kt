/*
 * As a fun interface, the callback can be written as a Kotlin lambda that takes the three results
 * in order.
 */
package com.telriro.permissions

/**
 * Receives the outcome of [AskPermissions.requestPermissions]: whether all were granted, the
 * permissions it concerns (all on success, the denied ones otherwise) and whether the user was
 * offered the app settings and declined.
 */
fun interface PermissionResultCallback {
    fun onResult(isGranted: Boolean, permissions: List<String>, isSettingsDeclined: Boolean)
}
