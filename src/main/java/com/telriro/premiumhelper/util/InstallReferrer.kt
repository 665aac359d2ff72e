/*
 * Reads the referrer from shared preferences. If none is stored, it connects to the install
 * referrer service, suspends until the service answers or disconnects, and stores any non-null
 * answer.
 */
package com.telriro.premiumhelper.util

import android.content.Context
import androidx.core.content.edit
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The referrer the store gave this install. It is asked for once and then kept; null while the
 * store can't tell.
 */
class InstallReferrer(private val context: Context) {

    private val prefs = context.getSharedPreferences("premium_helper_data", Context.MODE_PRIVATE)

    suspend fun get(): String? =
        prefs.getString("install_referrer", null) ?: fetch()?.also { prefs.edit { putString("install_referrer", it) } }

    private suspend fun fetch(): String? = suspendCancellableCoroutine { continuation ->
        val client = InstallReferrerClient.newBuilder(context).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // Reading the details can throw. A failure, like any response code other than OK,
                // gives null instead of an exception.
                val referrer = runCatching {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) client.installReferrer.installReferrer else null
                }.getOrNull()
                // The connection is ended once the answer has been read, whatever it was.
                client.endConnection()
                // The isActive check keeps a late callback from resuming a continuation that was
                // already resumed or cancelled, since resuming twice throws.
                if (continuation.isActive) continuation.resume(referrer)
            }

            override fun onInstallReferrerServiceDisconnected() {
                // A disconnect before the setup finishes ends the wait with null.
                if (continuation.isActive) continuation.resume(null)
            }
        })
    }
}
