/*
 * Stores one color theme per light/dark mode as JSON in a private preferences file and paints it
 * onto the splash, premium offer and contact-support screens. Before serializing, saveTheme fills
 * null splash and premium colors from the offering style's theme attributes, so themes read back
 * through getTheme or getCurrentTheme usually carry concrete hex strings. The secondary text and
 * support colors are copied without defaults. Each bind method looks views up by id on an already
 * inflated activity, so it must run after the layout is set. Colors are parsed with
 * Color.parseColor, which throws IllegalArgumentException on malformed strings.
 */
package com.telriro.premiumhelper.util.theme

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.edit
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import com.google.gson.Gson
import com.telriro.premium.base.PremiumActivity
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.support.ContactSupportActivity
import com.telriro.premiumhelper.ui.splash.PHSplashActivity
import timber.log.Timber

class PHThemeHelper(private val context: Context) {

    /**
     * Both themes live under fixed keys, dark_theme and light_theme, so saving again for a mode
     * replaces that mode's previous JSON.
     */
    private val prefs = context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getCurrentTheme(): PHTheme? {
        // Only UI_MODE_NIGHT_YES in the masked night bits selects the dark entry, so an undefined
        // night mode reads the light theme.
        return getTheme((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
    }

    fun getTheme(isDark: Boolean): PHTheme? {
        val themeKey = if (isDark) "dark_theme" else "light_theme"
        // Returns null when nothing was saved for that mode.
        return prefs.getString(themeKey, null)?.let { json ->
            gson.fromJson(json, PHTheme::class.java)
        }
    }

    fun saveTheme(appCompatActivity: AppCompatActivity, phTheme: PHTheme, isDark: Boolean) {
        val themeKey = if (isDark) "dark_theme" else "light_theme"
        prefs.edit {
            // Defaults are resolved against the given activity, whose theme is switched to the
            // offering style as a side effect. The edit extension then writes asynchronously with
            // apply.
            putString(themeKey, gson.toJson(withDefaultColors(phTheme, appCompatActivity)))
        }
    }

    fun bindSplashPhTheme(activity: PHSplashActivity, phTheme: PHTheme) {
        // A missing view, a parent that is not a RelativeLayout or an unparsable color is logged
        // and swallowed, leaving the splash with its layout colors.
        try {
            activity.findViewById<TextView>(R.id.ph_splash_title_text).apply {
                setTextColor(Color.parseColor(phTheme.splashTitleColor))

                (parent as RelativeLayout).apply {
                    setBackgroundColor(Color.parseColor(phTheme.splashBackgroundColor))
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Unlike the splash binder there is no try/catch here, so a parse error or a missing content
     * view propagates to the caller.
     */
    fun bindPremiumPhTheme(activity: PremiumActivity, phTheme: PHTheme) {

        activity.findViewById<TextView>(R.id.btnCta)?.apply {

            setTextColor(Color.parseColor(phTheme.premiumCtaTextColor))
            ViewCompat.setBackgroundTintList(
                this,
                ColorStateList.valueOf(Color.parseColor(phTheme.premiumCtaBackgroundColor))
            )
        }

        // The first child of the content frame is the inflated layout root, and the recursive tint
        // below starts from it.
        val rootView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

        rootView.setBackgroundColor(Color.parseColor(phTheme.premiumBackgroundColor))

        // The !! throws when no icon color is stored; saveTheme fills it from the theme attribute
        // when it is absent.
        val mainColor = Color.parseColor(phTheme.premiumIconsColor!!)

        activity.findViewById<ImageView>(R.id.imvCrown)?.apply {
            setColorFilter(mainColor)
        }

        // Recolors every ImageView and AppCompatTextView under the root, so the explicit text
        // colors set below must come after this call to override it for the title, subtitle and
        // price views.
        applyMainColorToRelaunchIconsAndFeatures(rootView, mainColor)

        activity.findViewById<TextView>(R.id.tvTitle)?.apply {
            setTextColor(Color.parseColor(phTheme.premiumPrimaryTextColor))
        }
        activity.findViewById<TextView>(R.id.tvTitle)?.apply {
            setTextColor(Color.parseColor(phTheme.premiumPrimaryTextColor))
        }
        // listOfNotNull skips ids missing from the layout.
        listOfNotNull(
            activity.findViewById<TextView>(R.id.tvSubTitle),
            activity.findViewById<TextView>(R.id.tvPriceOld),
            activity.findViewById<TextView>(R.id.tvPriceCurrent)
        ).forEach {
            it.setTextColor(Color.parseColor(phTheme.premiumSecondaryTextColor))
        }

        // This lookup has no null check, so the layout needs a view with id progress. Its spinner
        // drawable is wrapped and tinted with the secondary text color.
        activity.findViewById<ProgressBar>(R.id.progress).indeterminateDrawable?.let { drawable ->
            DrawableCompat.setTint(
                DrawableCompat.wrap(drawable),
                Color.parseColor(phTheme.premiumSecondaryTextColor)
            )
        }
    }

    fun bindContactSupportPhTheme(activity: ContactSupportActivity, phTheme: PHTheme) {
        activity.findViewById<Button>(com.telriro.premiumhelper.R.id.button_send)?.apply {
            // Each support color is optional; a null leaves the layout's own styling in place.
            phTheme.supportSendBtnBgColor?.let {
                ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(Color.parseColor(it)))
            }
            phTheme.supportSendBtnTextColor?.let { setTextColor(Color.parseColor(it)) }
        }
    }

    /**
     * Reads premium_offering_style from PhPremiumOfferingTheme and, when it names a resource,
     * applies it to the activity so later attribute lookups resolve against it. The -1 fallback
     * fails the > 0 test.
     */
    private fun setPhOfferingActivityTheme(activity: Activity) {
        val attrs = intArrayOf(R.attr.premium_offering_style)
        val typedArray = activity.obtainStyledAttributes(R.style.PhPremiumOfferingTheme, attrs)
        val themeResId = typedArray.getResourceId(0, -1)
        if (themeResId > 0) {
            activity.setTheme(themeResId)
        }
        typedArray.recycle()
    }

    private fun getThemeColorFromXML(activity: Activity, @AttrRes attrId: Int): String {
        val typedValue = android.util.TypedValue()
        activity.theme.resolveAttribute(attrId, typedValue, true)
        // Drops the alpha byte and formats the remaining 24 bits. For example, data 0x80112233
        // becomes #112233, so translucent theme colors are stored opaque.
        val hexColor = typedValue.data and 0x00FFFFFF
        return String.format("#%06X", hexColor)
    }

    private fun withDefaultColors(theme: PHTheme, activity: AppCompatActivity): PHTheme {

        // Must run first, because the copies below read attributes from the activity's theme.
        setPhOfferingActivityTheme(activity)

        // Stored colors win, and each null listed here is replaced by its matching attribute. The
        // support button colors are copied unchanged and may stay null.
        return theme.copy(
            splashBackgroundColor = theme.splashBackgroundColor
                ?: getThemeColorFromXML(activity, R.attr.ph_splash_background_color),
            splashTitleColor = theme.splashTitleColor
                ?: getThemeColorFromXML(activity, R.attr.ph_splash_title_color),
            premiumBackgroundColor = theme.premiumBackgroundColor
                ?: getThemeColorFromXML(activity, R.attr.premium_offer_background_color),
            premiumIconsColor = theme.premiumIconsColor
                ?: getThemeColorFromXML(activity, R.attr.premium_offer_feature_icon_color),
            premiumCtaBackgroundColor = theme.premiumCtaBackgroundColor
                ?: getThemeColorFromXML(activity, R.attr.premium_offer_cta_button_color),
            premiumCtaTextColor = theme.premiumCtaTextColor
                ?: getThemeColorFromXML(activity, R.attr.premium_offer_cta_button_text_color),
            premiumPrimaryTextColor = theme.premiumPrimaryTextColor
                ?: getThemeColorFromXML(activity, R.attr.premium_offer_primary_text_color),
            supportSendBtnBgColor = theme.supportSendBtnBgColor,
            supportSendBtnTextColor = theme.supportSendBtnTextColor,
        )
    }

    private fun applyMainColorToRelaunchIconsAndFeatures(view: View, mainColor: Int) {
        // ViewGroup is tested first, so containers are only recursed into and never tinted
        // themselves; views of any other type are left alone.
        when (view) {
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    applyMainColorToRelaunchIconsAndFeatures(child, mainColor)
                }
            }

            is ImageView -> {
                view.setColorFilter(mainColor)
                return
            }

            is AppCompatTextView -> {
                view.setTextColor(mainColor)
                setTextViewDrawableTint(view, mainColor)
            }
        }
    }

    private fun setTextViewDrawableTint(textView: TextView, color: Int) {
        // Holds four entries in left, top, right, bottom order; empty slots are null and skipped.
        val drawables = textView.compoundDrawables
        for (drawable in drawables) {
            drawable?.let {
                val wrapped = DrawableCompat.wrap(it)
                DrawableCompat.setTint(wrapped, color)
                it.mutate()
            }
        }
    }
}
