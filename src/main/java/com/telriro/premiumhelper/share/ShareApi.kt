/*
 * Builds a plain-text message from the app's label and its Play Store link and shows the system
 * chooser for it.
 */
package com.telriro.premiumhelper.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.telriro.premiumhelper.R

class ShareApi {

    /**
     * Offers the app's store link to the apps that share text.
     */
    fun shareApp(context: Context) {
        val appName = context.applicationInfo.loadLabel(context.packageManager)
        val text = context.getString(R.string.ph_share_app_text, appName, "https://play.google.com/store/apps/details?id=${context.packageName}")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(send, null).apply {
            // A context that is not an activity has no task to start into, so the chooser needs
            // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
