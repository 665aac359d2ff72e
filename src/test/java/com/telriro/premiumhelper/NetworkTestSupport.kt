/*
 * Gives Robolectric's active network the validated capability, so that work waiting on a network
 * constraint can run in tests that use LocalServer.
 */
package com.telriro.premiumhelper

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Robolectric's network is connected but not validated, which WorkManager's network constraint
 * waits for: it is made a validated one, as a device online has.
 */
fun validateNetwork() {
    val connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // The new capabilities replace those of the current active network, and the fresh instance
    // carries only the validated capability added above.
    shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
}
