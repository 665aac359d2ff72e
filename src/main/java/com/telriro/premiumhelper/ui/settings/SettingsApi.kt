/*
 * Provides the library's built-in settings UI: it builds the settings fragment, launches settings
 * activities, and wires click handlers onto host-app views. Each bind method attaches a listener
 * that forwards to the matching open method. The open methods look up the PremiumHelper singleton
 * at click time and hand off to one of its sub-APIs. Most open methods act only when the Context
 * is an Activity or AppCompatActivity and do nothing otherwise. Views bound with a visibility rule
 * go through hideIf, which sets visibility at once and again on each resume of a lifecycle-owning
 * context.
 */
package com.telriro.premiumhelper.ui.settings

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.ReviewBypassManager
import com.telriro.premiumhelper.configuration.testy.TestyUtils
import com.telriro.premiumhelper.ui.settings.secret.PhSecretSettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Build-in settings ui components
 */
class SettingsApi {
    /**
     * Create new Settings fragment instance
     */
    fun buildSettingsFragment(config: Settings.Config = Settings.Config.Builder().build()): PhSettingsFragment {
        // The config travels as fragment arguments via asBundle, so it is restored when the system
        // recreates the fragment.
        return PhSettingsFragment().apply {
            this.arguments = config.asBundle()
        }
    }

    fun openSettingActivity(context: Context, config: Settings.Config = Settings.Config.Builder().build()) {
        openCustomSettingActivity(context, config, PHSettingsActivity::class.java)
    }

    /**
     * The generic bound limits activityClass to PHSettingsActivity subclasses; start receives both
     * the config and the class to launch.
     */
    fun <T : PHSettingsActivity<*>> openCustomSettingActivity(
        context: Context,
        config: Settings.Config = Settings.Config.Builder().build(),
        activityClass: Class<T>
    ) {
        PHSettingsActivity.start(context, config, activityClass)
    }

    /**
     * When the ReviewBypassManager feature is enabled, a version click shows its dialog; otherwise
     * it falls through to the secret-settings path.
     */
    internal fun onAppVersionClicked(activity: AppCompatActivity) {
        if (ReviewBypassManager.isFeatureEnabled) {
            ReviewBypassManager.showDialog(activity)
        } else {
            openSecretSettingActivity(activity)
        }
    }

    fun openSecretSettingActivity(activity: AppCompatActivity) {
        // The TestyUtils check runs on the IO dispatcher inside the activity's lifecycleScope, so
        // it is cancelled if the activity is destroyed. The secret activity starts only when the
        // check returns true.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            if (TestyUtils.checkIfTestyCouldBeUsed(activity)) {
                PhSecretSettingsActivity.start(activity)
            }
        }
    }

    fun openRemoveAdsScreen(context: Context, source: String) {
        PremiumHelper.getInstance().premiumRouteApi.showPremiumOffering(context, source)
    }

    /**
     * An AppCompatActivity is required because the rate dialog needs its supportFragmentManager;
     * any other context is ignored.
     */
    fun openRateAppDialog(context: Context, source: String) {
        (context as? AppCompatActivity)?.let {
            PremiumHelper.getInstance().showRateDialog(
                fm = it.supportFragmentManager,
                source = source
            )
        }
    }

    fun openShareAppDialog(context: Context) {
        PremiumHelper.getInstance().shareApi.shareApp(context)
    }

    fun openTermsScreen(context: Context) {
        (context as? Activity)?.let { PremiumHelper.getInstance().showTermsAndConditions(it) }
    }

    fun openPrivacyScreen(context: Context) {
        (context as? Activity)?.let { PremiumHelper.getInstance().showPrivacyPolicy(it) }
    }

    fun openCustomerSupportScreen(context: Context, email: String, vipEmail: String?) {
        (context as? Activity)?.let { PremiumHelper.getInstance().contactSupportApi.sendEmail(it, email, vipEmail) }
    }

    fun openManageSubscriptionsScreen(context: Context) {
        // The URL uses the calling app's package name: for package com.example.app the query
        // becomes package=com.example.app.
        val managementIntentUrl = "https://play.google.com/store/account/subscriptions?package=${context.packageName}"
        PremiumHelper.getInstance().utils.openUrl(context, managementIntentUrl)
    }

    fun openCMPDialog(context: Context) {
        // A context that is not an AppCompatActivity ends the call here. The form is shown from
        // the activity's lifecycleScope, which ties the call to that activity's lifecycle.
        val activity = context as? AppCompatActivity ?: return
        activity.lifecycleScope.launch {
            PremiumHelper.getInstance().consentApi.showPrivacyOptionsForm(activity)
        }
    }

    fun bindAppVersionView(view: View) {
        view.setOnClickListener {
            (view.context as? AppCompatActivity)?.let { onAppVersionClicked(it) }
        }
    }

    fun bindRemoveAdsView(
        view: View,
        source: String = "preferences"
    ) {
        hideIfNonPremium(view)

        view.setOnClickListener {
            openRemoveAdsScreen(view.context, source)
        }
    }

    fun bindRateView(
        view: View,
        source: String = "preferences"
    ) {
        view.setOnClickListener {
            openRateAppDialog(view.context, source)
        }
    }

    fun bindTermsView(view: View) {
        view.setOnClickListener {
            openTermsScreen(view.context)
        }
    }

    fun bindPrivacyView(view: View) {
        view.setOnClickListener {
            openPrivacyScreen(view.context)
        }
    }

    fun bindCMPView(view: View) {
        // The context is captured at bind time, whereas the other bind methods read view.context
        // on each click.
        val context = view.context
        hideIfNonPremium(view)

        view.setOnClickListener {
            openCMPDialog(context)
        }
    }

    fun bindShareAppView(view: View) {
        view.setOnClickListener {
            openShareAppDialog(view.context)
        }
    }

    fun bindManageSubscriptionsView(view: View) {
        // The item is visible only while there is no active purchase and the configuration flag is
        // true. For example, flag true with an active purchase gives hidden.
        hideIf(view) {
            val hasActivePurchase = PremiumHelper.getInstance().hasActivePurchase()
            val showItem = PremiumHelper.getInstance().configuration.get(BuildConfig.PH_SHOW_MANAGE_SUBSCRIPTIONS_SETTINGS_ITEM)
            !hasActivePurchase && showItem
        }

        view.setOnClickListener {
            openManageSubscriptionsScreen(view.context)
        }
    }

    fun bindCustomerSupportView(
        view: View,
        email: String,
        vipEmail: String? = null,
    ) {
        view.setOnClickListener {
            openCustomerSupportScreen(view.context, email, vipEmail)
        }
    }

    /**
     * The view is visible exactly when hasActivePurchase returns false.
     */
    private fun hideIfNonPremium(view: View) {
        hideIf(view) { !PremiumHelper.getInstance().hasActivePurchase() }
    }

    /**
     * The lambda runs once now and again on every onResume, but only when the view's context is a
     * LifecycleOwner; otherwise visibility stays as set here. Each call registers a new observer
     * that keeps the view and the lambda for as long as the lifecycle does.
     */
    private fun hideIf(view: View, isVisible: () -> Boolean) {
        val context = view.context
        view.isVisible = isVisible()

        (context as? LifecycleOwner)?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                view.isVisible = isVisible()
            }
        })
    }
}
