/*
 * Builds the library's settings screen and the activity that hosts it. Config travels as intent
 * extras to PHSettingsActivity, which copies them into the fragment's arguments. The fragment
 * builds its preferences in code from PremiumHelper's APIs. The host finds its fragment class from
 * the type argument where a subclass extends PHSettingsActivity, and falls back to
 * PhSettingsFragment.
 */
package com.telriro.premiumhelper.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import java.lang.reflect.ParameterizedType
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.ui.preferences.common.ManageSubscriptionsPreference

object Settings {

    /**
     * What the settings screen is opened with; it travels as the fragment's arguments and has no
     * options yet.
     */
    class Config private constructor() {

        fun asBundle() = Bundle()

        class Builder {
            fun build() = Config()
        }
    }
}

/**
 * The library's settings: manage subscriptions, remove ads, rate, share, privacy options, terms
 * and privacy policy.
 */
open class PhSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val settingsApi = PremiumHelper.getInstance().settingsApi
        val source = "settings"
        // Each click listener returns true, which marks the click as handled.
        fun item(title: Int, onClick: () -> Unit) = Preference(context).apply {
            setTitle(title)
            setOnPreferenceClickListener { onClick(); true }
        }
        preferenceScreen = preferenceManager.createPreferenceScreen(context).apply {
            addPreference(ManageSubscriptionsPreference(context).apply { setTitle(R.string.ph_settings_manage_subscriptions) })
            // Remove ads and privacy options appear only when they apply; this is checked once,
            // when the screen is built.
            if (!PremiumHelper.getInstance().hasActivePurchase()) {
                addPreference(item(R.string.ph_settings_remove_ads) { settingsApi.openRemoveAdsScreen(context, source) })
            }
            addPreference(item(R.string.ph_settings_rate) { settingsApi.openRateAppDialog(requireActivity(), source) })
            addPreference(item(R.string.ph_settings_share) { settingsApi.openShareAppDialog(context) })
            if (PremiumHelper.getInstance().consentApi.isPrivacyOptionsRequired) {
                addPreference(item(R.string.ph_settings_privacy_options) { settingsApi.openCMPDialog(requireActivity()) })
            }
            addPreference(item(R.string.ph_settings_terms) { settingsApi.openTermsScreen(requireActivity()) })
            addPreference(item(R.string.ph_settings_privacy_policy) { settingsApi.openPrivacyScreen(requireActivity()) })
        }
    }
}

/**
 * Hosts the settings fragment F; the library's screen shows PhSettingsFragment.
 */
open class PHSettingsActivity<F : PhSettingsFragment> : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, createFragment().apply { arguments = intent.extras })
                .commit()
        }
    }

    private fun createFragment(): PhSettingsFragment {
        var cls: Class<*> = javaClass
        // Walks up to the class that directly extends PHSettingsActivity, since only its generic
        // superclass carries F. Reaching the top of the hierarchy without finding it falls back to
        // the default fragment.
        while (cls.superclass != PHSettingsActivity::class.java) {
            cls = cls.superclass ?: return PhSettingsFragment()
        }
        // For example, MySettings : PHSettingsActivity<MyFragment>() yields MyFragment. A type
        // argument that is not a plain class yields no Class, and the default fragment is used.
        val arg = (cls.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.firstOrNull() as? Class<*>
            ?: return PhSettingsFragment()
        // F needs a no-argument constructor, or reflection throws here.
        return arg.getDeclaredConstructor().newInstance() as PhSettingsFragment
    }

    companion object {
        fun <T : PHSettingsActivity<*>> start(context: Context, config: Settings.Config, activityClass: Class<T>) {
            context.startActivity(Intent(context, activityClass).putExtras(config.asBundle()))
        }
    }
}
