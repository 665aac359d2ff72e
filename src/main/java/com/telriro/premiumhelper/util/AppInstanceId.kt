/*
 * Creates a random UUID once and stores it in the helper's shared preferences, where later calls
 * read it back.
 */
package com.telriro.premiumhelper.util

import android.content.Context
import androidx.core.content.edit
import java.util.UUID

/**
 * A random id made on first use and kept for the life of this install.
 */
class AppInstanceId(context: Context) {

    private val prefs = context.getSharedPreferences("premium_helper_data", Context.MODE_PRIVATE)

    /**
     * The method is synchronized, so two threads calling get on the same instance cannot each
     * create and store a different id.
     */
    @Synchronized
    fun get(): String = prefs.getString("app_instance_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit { putString("app_instance_id", it) } }
}
