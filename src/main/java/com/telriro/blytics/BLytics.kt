/*
 * Holds the prefix and debug flag set by initialize, a session manager whose current session keeps
 * session counters, and a preferences-backed store for global counters and user properties. Both
 * track and trackWithoutSession go through send, which handles counters first, then the session
 * id, then naming and logging. Events tracked before initialize go out unprefixed and are not
 * logged.
 */
package com.telriro.blytics

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.telriro.blytics.model.Counter
import com.telriro.blytics.model.Event
import com.telriro.blytics.model.Session
import timber.log.Timber

/**
 * The analytics engine: fills in each event's counters and session, names it with the app's
 * prefix and hands it on to Firebase Analytics. Global counters and user properties are kept in
 * preferences, session counters in the session.
 */
class BLytics(private val application: Application) {
    private val prefs = application.getSharedPreferences("blytics", Context.MODE_PRIVATE)
    private val platform = FirebaseAnalytics.getInstance(application)
    private val sessionManager = SessionManager(application)
    private var prefix = ""
    private var isDebugMode = false

    private val globalCounters = object : CounterRepository() {
        // A counter's key is its full name, e.g. "open.count". A missing key returns null, so
        // increment starts that counter at 1.
        override fun getCounter(event_name: String, counter_name: String): Counter? {
            val key = Counter.fullName(event_name, counter_name)
            return if (prefs.contains(key)) Counter(event_name, counter_name, Counter.SCOPE_GLOBAL, prefs.getInt(key, 0)) else null
        }

        override fun getCounter(counter: Counter): Counter? = getCounter(counter.eventName, counter.name)

        override fun addCounter(counter: Counter) = prefs.edit { putInt(counter.fullName, counter.value) }
    }

    fun initialize(prefix: String, isDebugMode: Boolean) {
        this.prefix = prefix
        this.isDebugMode = isDebugMode
    }

    fun setUserId(userId: String) = platform.setUserId(userId)

    /**
     * The value is stored and sent as its toString, so getUserProperty returns text: 3 comes back
     * as "3".
     */
    fun <T> setUserProperty(name: String, value: T) {
        prefs.edit { putString("property_$name", value.toString()) }
        platform.setUserProperty(name, value.toString())
    }

    fun getUserProperty(name: String): String? = prefs.getString("property_$name", null)

    fun startSessionObserver() = sessionManager.start()

    fun track(event: Event) = send(event, sessionManager.currentSession)

    fun trackWithoutSession(event: Event) = send(event, null)

    private fun send(event: Event, session: Session?) {
        event.counters.forEach { counter ->
            val repository = if (counter.scope == Counter.SCOPE_SESSION) session else globalCounters
            // The param holds the count including this event, so the third tracked event sends 3.
            repository?.let { event.setParam(counter.name, it.increment(counter).value) }
        }
        session?.let { event.setParam("session_id", it.id) }
        // With prefix "app_" and event "open", the logged name is "app_open".
        val name = if (event.usePrefix()) prefix + event.name else event.name
        if (isDebugMode) Timber.d("[BLytics] $name ${event.params}")
        platform.logEvent(name, bundleOf(*event.params.toList().toTypedArray()))
    }
}
