/*
 * Reports exceptions to Firebase Crashlytics when it can be reached. If getInstance throws
 * IllegalStateException, the getter yields null and recordException does nothing.
 */
package com.telriro.storagehelper.utils

import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashlyticsUtils {
    companion object {
        private val crashlytics: FirebaseCrashlytics?
            get() {
                try {
                    return FirebaseCrashlytics.getInstance()
                } catch (ignored: IllegalStateException) {
                    // Firebase not initialized
                }

                return null
            }

        @JvmStatic
        fun recordException(throwable: Throwable) {
            crashlytics?.recordException(throwable)
        }
    }
}
