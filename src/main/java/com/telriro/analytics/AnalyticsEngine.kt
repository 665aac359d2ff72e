/*
 * Builds analytics events stamped with install age and current time, logs each one to a debug
 * logger, and delivers it through a BLytics instance. Sending never blocks: every event goes into
 * a mutex-guarded queue on the supplied coroutine scope. The queue is drained only after init
 * configures the engine and starts its session observer on the main thread. User properties skip
 * the queue and go straight to the engine.
 */
package com.telriro.analytics

import android.app.Application

import com.telriro.blytics.BLytics
import com.telriro.blytics.model.Event
import com.telriro.premiumhelper.app_utils.ExternalUtils
import com.telriro.premiumhelper.ui.settings.secret.dialog.DebugDataLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AnalyticsEngine(
    private val application: Application,
    private val utils: ExternalUtils,
    private val debugDataLogger: DebugDataLogger,
    private val scope: CoroutineScope
) {

    private data class QueuedEvent(
        val event: Event,
        val withSession: Boolean
    )

    private var engine: BLytics = BLytics(application)
    private val events = ArrayDeque<QueuedEvent>()

    private val mutex = Mutex()

    /**
     * Read and written only under mutex; once true, each later send drains the queue at once.
     */
    internal var isInitialized: Boolean = false
        private set

    private fun createEvent(
        name: String,
        usePrefix: Boolean,
        params: Map<String, Any>
    ): Event {
        val event = Event(name, usePrefix)
        event.setParam("days_since_install", utils.getDaysSinceInstall(application))
        event.setParam("event_timestamp", System.currentTimeMillis())
        event.count("occurrence", 2)
        // Caller params are merged last, so a caller key such as event_timestamp replaces the
        // value set above.
        event.params.putAll(params)
        return event
    }

    /**
     * Callers hold mutex; drains in FIFO order until empty, routing each event by its withSession
     * flag.
     */
    private fun flushEvents() {
        while (true) {
            val event = events.removeFirstOrNull() ?: return
            if (event.withSession) {
                engine.track(event.event)
            } else {
                engine.trackWithoutSession(event.event)
            }
        }
    }

    fun getUserProperty(name: String): String? {
        return engine.getUserProperty(name)
    }

    internal suspend fun init(userId: String, analyticsPrefix: String, isDebugMode: Boolean) {
        // Returns early if an earlier call already finished, since the flag is set only after the
        // setup below.
        if (mutex.withLock { isInitialized }) {
            return
        }

        engine.initialize(analyticsPrefix, isDebugMode)
        engine.setUserId(userId)

        withContext(Dispatchers.Main) {
            engine.startSessionObserver()
        }

        // Setting the flag and flushing in one lock section means a racing send either queues
        // before this flush or sees the flag and flushes itself.
        mutex.withLock {
            isInitialized = true
            flushEvents()
        }
    }

    fun sendEvent(name: String, params: Map<String, Any> = emptyMap(), withSession: Boolean = true) {
        sendEventWithExtraGlobalCounters(name, emptyList(), params, withSession)
    }

    fun sendEventWithExtraGlobalCounters(
        name: String,
        extraGlobalCounters: List<String>,
        params: Map<String, Any> = emptyMap(),
        withSession: Boolean = true
    ) {
        val event = createEvent(name, true, params)
        extraGlobalCounters.forEach { event.count(it, 2) }

        // Logged before queueing, so the debug log shows the event even if init never runs.
        debugDataLogger.addAnalyticsEvent(
            event.name,
            event.params.toString()
        )

        // Events are queued until init completes, then flushed in order
        scope.launch {
            mutex.withLock {
                events.add(QueuedEvent(event, withSession))
                if (isInitialized) {
                    flushEvents()
                }
            }
        }
    }

    /**
     * Not queued, so it reaches the engine whether or not init has run.
     */
    fun <T> setUserProperty(name: String, value: T) {
        engine.setUserProperty(name, value)
    }
}
