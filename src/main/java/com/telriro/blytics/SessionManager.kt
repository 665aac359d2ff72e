/*
 * Tracks foreground sessions of the whole app process and reports their start and end through
 * analytics. start() registers this observer on the process lifecycle, so onStart runs when the
 * app comes to the foreground and onStop when it leaves. onStart creates a Session, records its
 * start time and sends a start event with the package name and version. onStop sends an end event
 * with the elapsed time and clears the session. The two Analytics extensions turn these values
 * into event maps. Nothing is tracked until start() is called.
 */
package com.telriro.blytics

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.telriro.blytics.model.Session
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.PremiumHelper

/**
 * Starts a session each time the app comes to the foreground and ends it when the app goes to the
 * background, sending the start and end events.
 */
internal class SessionManager(private val application: Application) : DefaultLifecycleObserver {
    /**
     * Non-null only between a foreground start and the matching stop; it can be read from outside
     * but is set only here.
     */
    var currentSession: Session? = null
        private set
    private var startTime = 0L

    fun start() = ProcessLifecycleOwner.get().lifecycle.addObserver(this)

    override fun onStart(owner: LifecycleOwner) {
        val session = Session(true)
        currentSession = session
        startTime = System.currentTimeMillis()
        // versionName may be null, in which case an empty string is sent.
        val appVersion = application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: ""
        PremiumHelper.getInstance().analytics.onSessionOpen(session.id, startTime, application.packageName, appVersion)
    }

    override fun onStop(owner: LifecycleOwner) {
        // Returns without sending an event when no session is open.
        val session = currentSession ?: return
        val now = System.currentTimeMillis()
        // The duration is in milliseconds from startTime: a start at 1000 and a stop at 61000 send
        // 60000.
        PremiumHelper.getInstance().analytics.onSessionClose(session.id, now, now - startTime)
        currentSession = null
    }
}

internal fun Analytics.onSessionClose(
    sessionId: String,
    timestamp: Long,
    duration: Long,
) {
    sendEvent("Toto_session_end", mapOf(
        "session_id" to sessionId,
        "timestamp" to timestamp,
        "duration" to duration
    ))
}

internal fun Analytics.onSessionOpen(
    sessionId: String,
    timestamp: Long,
    packageName: String,
    appVersion: String,
) {
    sendEvent("Toto_session_start", mapOf(
        "session_id" to sessionId,
        "timestamp" to timestamp,
        "application_id" to packageName,
        "application_version" to appVersion
    ))
}
