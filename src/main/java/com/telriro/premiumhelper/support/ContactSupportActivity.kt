/*
 * Shows a message box and, on send, hands the trimmed text to an email app as a mailto intent
 * addressed to the EXTRA_EMAIL extra. The app name, version, Android release and device model are
 * appended to the body. The activity finishes only once an email app has started.
 */
package com.telriro.premiumhelper.support

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.databinding.ActivityContactSupportBinding
import com.telriro.premiumhelper.util.theme.PHThemeHelper

/**
 * Lets the user write to support: the message goes out through the user's email app.
 */
class ContactSupportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityContactSupportBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The theme is applied only when one is set; a null theme leaves the layout's own styling.
        PHThemeHelper(this).getCurrentTheme()?.let { PHThemeHelper(this).bindContactSupportPhTheme(this, it) }
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.buttonSend.setOnClickListener {
            val message = binding.editText.text.toString().trim()
            // Whitespace-only input is empty after trim, so it shows an error on the field instead
            // of sending.
            if (message.isEmpty()) {
                binding.editText.error = getString(R.string.ph_support_message_empty)
                return@setOnClickListener
            }
            sendEmail(message)
        }
    }

    private fun sendEmail(message: String) {
        val appName = applicationInfo.loadLabel(packageManager)
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        val email = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(intent.getStringExtra(EXTRA_EMAIL)))
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ph_support_subject, appName))
            .putExtra(Intent.EXTRA_TEXT, "$message\n\n$appName $version, Android ${Build.VERSION.RELEASE}, ${Build.MODEL}")
        try {
            startActivity(email)
            finish()
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.ph_support_no_email_app, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        const val EXTRA_EMAIL = "email"
    }
}
