/*
 * Wraps one private preferences file with typed properties for app start counting, onboarding, the
 * one-time offer start time and the active purchase, plus untyped get and set for other keys. Each
 * property reads on every access and writes through edit, so no value is held in memory.
 */
package com.telriro.premiumhelper

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.telriro.premiumhelper.billing.ActivePurchaseInfo

/**
 * The premium helper's own values, kept in the "premium_helper_data" shared preferences.
 */
class Preferences(context: Context) {

    private val prefs = context.getSharedPreferences("premium_helper_data", Context.MODE_PRIVATE)

    var isNextAppStartIgnored: Boolean
        get() = prefs.getBoolean("is_next_app_start_ignored", false)
        set(value) = prefs.edit { putBoolean("is_next_app_start_ignored", value) }

    /**
     * Stays 0 until incrementAppStartCounter runs for the first time.
     */
    val appStartCounter: Int
        get() = prefs.getInt("app_start_counter", 0)

    /**
     * True until the second app start is counted, so the whole first session counts as the first start.
     */
    val isFirstAppStart: Boolean
        get() = appStartCounter <= 1

    var oneTimeOfferStartTime: Long
        get() = prefs.getLong("one_time_offer_start_time", 0L)
        set(value) = prefs.edit { putLong("one_time_offer_start_time", value) }

    /**
     * The purchase that makes the user premium, or null; a stored one also counts in hasHistoryPurchases.
     */
    var activePurchaseInfo: ActivePurchaseInfo?
        get() = prefs.getString("active_purchase_info", null)?.let { Gson().fromJson(it, ActivePurchaseInfo::class.java) }
        set(value) = prefs.edit {
            // Clearing removes only the stored purchase; has_history_purchases stays true once it
            // has been set.
            if (value == null) {
                remove("active_purchase_info")
            } else {
                // The purchase is kept as Gson JSON and parsed again on every read.
                putString("active_purchase_info", Gson().toJson(value))
                putBoolean("has_history_purchases", true)
            }
        }

    val isOnboardingComplete: Boolean
        get() = prefs.getBoolean("is_onboarding_complete", false)

    fun hasActivePurchase() = activePurchaseInfo != null

    fun hasHistoryPurchases() = prefs.getBoolean("has_history_purchases", false)

    /**
     * Reads the count and writes it plus one. On the second start, 1 becomes 2, which ends
     * isFirstAppStart.
     */
    fun incrementAppStartCounter() = prefs.edit { putInt("app_start_counter", appStartCounter + 1) }

    fun setOnboardingComplete() = prefs.edit { putBoolean("is_onboarding_complete", true) }

    /**
     * The default's runtime type picks the reader: Boolean and Long defaults read typed values,
     * and anything else is read as a string. A null default therefore gives null for a missing
     * key.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, default: T): T = when (default) {
        is Boolean -> prefs.getBoolean(key, default)
        is Long -> prefs.getLong(key, default)
        else -> prefs.getString(key, default as String?)
    } as T

    /**
     * Boolean and Long values are stored typed, and any other value as its toString. A null value
     * is passed as a null string, which the editor treats as removing the key.
     */
    fun <T> set(key: String, value: T) = prefs.edit {
        when (value) {
            is Boolean -> putBoolean(key, value)
            is Long -> putLong(key, value)
            else -> putString(key, value?.toString())
        }
    }
}
