/*
 * Builds the one PremiumHelper the app reaches through getInstance(), and the three
 * process-lifecycle observers that drive it on each foreground start. initialize() stops any
 * earlier instance, then builds a new one and calls start(). start() hooks the screen tracker and
 * the observers, and starts a lazy job that loads purchases, remote configuration, an optional
 * server-driven paywall, ads and Toto work, one after another. The splash waits on that job
 * through waitForInitialization(), for at most SPLASH_TIMEOUT. All parts share the instance's
 * preferences and phScope, which stop() cancels.
 */
package com.telriro.premiumhelper

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.telriro.ads.AdManager
import com.telriro.ads.AdsApiHolder
import com.telriro.ads.FullscreenAdRequestCallback
import com.telriro.ads.PhAdError
import com.telriro.ads.config.PHAdSize
import com.telriro.premium.PremiumRouteApi
import com.telriro.premium.PremiumRouteManager
import com.telriro.premiumhelper.app_utils.ExternalUtils
import com.telriro.premiumhelper.attribution.AttributionManager
import com.telriro.premiumhelper.billing.Billing
import com.telriro.premiumhelper.billing.Offer
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.configuration.appconfig.PremiumHelperConfiguration
import com.telriro.premiumhelper.consent.ConsentManager
import com.telriro.premiumhelper.serverdriven.ServerDrivenLayoutManager
import com.telriro.premiumhelper.share.ShareApi
import com.telriro.premiumhelper.toto.TotoInitWorker
import com.telriro.premiumhelper.toto.TotoManager
import com.telriro.premiumhelper.ui.rate.RateContext
import com.telriro.premiumhelper.ui.rate.RateHelper
import com.telriro.premiumhelper.ui.relaunch.RelaunchCoordinator
import com.telriro.premiumhelper.ui.settings.SettingsApi
import com.telriro.premiumhelper.ui.settings.secret.dialog.DebugDataManager
import com.telriro.premiumhelper.ui.settings.secret.dialog.DebugOverlayManager
import com.telriro.premiumhelper.util.ActivityLifecycleCallbacksAdapter
import com.telriro.premiumhelper.util.AppInstanceId
import com.telriro.premiumhelper.util.ContactSupport
import com.telriro.premiumhelper.util.InstallReferrer
import com.telriro.premiumhelper.util.PremiumHelperUtils
import com.telriro.premiumhelper.util.TimeCapping
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber
import kotlin.coroutines.coroutineContext

private fun analyticsObserver(
    ph: PremiumHelper,
    application: Application,
    scope: CoroutineScope,
    installReferrer: InstallReferrer,
    sourceProvider: () -> String?,
    isSessionActive: () -> Boolean
) = object : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        // The flag set by ignoreNextAppStart() is still true here because this observer is added
        // before relaunchObserver, which clears it during the same ON_START.
        if (ph.preferences.isNextAppStartIgnored) {
            return
        }
        scope.launch {
            // The deferred completes with the first activity resumed after this call. The install
            // referrer is read in the meantime on the IO dispatcher.
            val activityDeferred = deferFirstActivityResume(application)
            val currentReferrer = withContext(Dispatchers.IO) {
                installReferrer.get()
            }
            // The install event is sent only on the first start of a fresh install, not the first
            // start after an update.
            if (ph.preferences.isFirstAppStart && !PremiumHelperUtils.isInstalledFromUpdate(application)) {
                ph.analytics.onAppInstall(currentReferrer)
            }
            val analytics = ph.analytics
            val activity = activityDeferred.await()
            // When the intent carries no tracking extra, or the activity has no intent, the open
            // is reported with source "launcher".
            val source = activity.intent?.getSourceAndClearRelatedExtras() ?: "launcher"
            analytics.onAppOpen(
                source,
                currentReferrer,
                ph.preferences.activePurchaseInfo,
                ph.preferences.hasHistoryPurchases()
            )
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        val source = sourceProvider()
        // An exit is reported only on the first app start, and only if the user left before the
        // screen holder marked the main screen as reached.
        if (ph.preferences.isFirstAppStart && !isSessionActive()) {
            ph.analytics.onExitApp(source, "background")
        }
        ph.analytics.onAppEnteredBackground(source)
    }
}

/**
 * Get the completed value of a deferred or null in case job is not completed successfully
 */
private fun <T> Deferred<T>.completedResultOrNull(): T? {
    return if (isCompleted && this.getCompletionExceptionOrNull() == null) {
        getCompleted()
    } else {
        null
    }
}

/**
 * Wait for the first onResume event of an activity and return that activity
 */
private suspend fun deferFirstActivityResume(application: Application): CompletableDeferred<Activity> {
    val deferred = CompletableDeferred<Activity>()
    val activityResumeCallbacks = object : ActivityLifecycleCallbacksAdapter() {
        override fun onActivityResumed(activity: Activity) {
            // complete() keeps only the first activity. Later resumes are ignored until the
            // callback is removed.
            deferred.complete(activity)
        }

    }
    application.registerActivityLifecycleCallbacks(activityResumeCallbacks)
    // The callback is unregistered on any completion, whether by value or by cancellation, so it
    // never outlives its single use.
    deferred.invokeOnCompletion {
        application.unregisterActivityLifecycleCallbacks(activityResumeCallbacks)
    }

    // Cancel the deferred (and so unregister the callback) when the calling job completes
    coroutineContext.job.invokeOnCompletion {
        deferred.cancel()
    }
    return deferred
}

/**
 * The flags are checked in a fixed order, so an intent with both notification=true and widget=true
 * reports "notification". app_launch_source is returned as given. All four extras are removed
 * whatever matched, so a later read of the same Intent finds none, and the caller falls back to
 * "launcher".
 */
private fun Intent.getSourceAndClearRelatedExtras() =
    when {
        getBooleanExtra("notification", false) -> "notification"
        getBooleanExtra("widget", false) -> "widget"
        getBooleanExtra("shortcut", false) -> "shortcut"
        hasExtra("app_launch_source") -> getStringExtra("app_launch_source")
        else -> null
    }.also {
        // Cleanup tracking extras
        removeExtra("notification")
        removeExtra("widget")
        removeExtra("shortcut")
        removeExtra("app_launch_source")
    }


private fun purchaseRefreshObserver(
    ph: PremiumHelper,
    scope: CoroutineScope,
    capping: TimeCapping
) = object : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        if (ph.hasActivePurchase()) {
            // Only subscribers trigger a refresh, and the fetch runs through the capping passed
            // in, which PremiumHelper builds with TimeCapping.ofHours(1).
            capping.runWithCapping {
                scope.launch { ph.billing.getActivePurchases() }
            }
        }
    }
}


private fun relaunchObserver(ph: PremiumHelper, application: Application) = object : DefaultLifecycleObserver {

    /**
     *  Set when the process lifecycle is created and cleared once the app goes to background,
     *  so it tells whether the current foreground start is a cold start.
     * */
    private var isColdStart = false

    // ProcessLifecycleOwner sends ON_CREATE once per process and onStop clears the flag. Only the
    // first ON_START after process creation sees true.
    override fun onCreate(owner: LifecycleOwner) {
        isColdStart = true
    }

    override fun onStart(owner: LifecycleOwner) {
        Timber.tag("PremiumHelper").i(" *********** APP IS FOREGROUND: ${ph.preferences.appStartCounter} COLD START: $isColdStart *********** ")

        // Skip onboarding/intro on first open after update
        if ((ph.preferences.isFirstAppStart) && PremiumHelperUtils.isInstalledFromUpdate(application)) {
            Timber.tag("PremiumHelper").w("App was just updated - skipping onboarding and intro!")

            // force set onboarding outcome to skip the onboarding on the upcoming relaunch
            ph.preferences.incrementAppStartCounter()
            ph.preferences.setOnboardingComplete()
            ph.preferences.set("intro_complete", true)

            // Mark the relaunch as complete
            ph.relaunchCoordinator.onRelaunchComplete(result = true)
            return
        }

        // Handle next open
        if (!ph.preferences.isNextAppStartIgnored) {
            ph.relaunchCoordinator.onAppOpened(isColdStart)
        } else {
            // Clearing the flag here means ignoreNextAppStart() skips only the very next start.
            ph.preferences.isNextAppStartIgnored = false
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        Timber.tag("PremiumHelper").i(" *********** APP IS BACKGROUND *********** ")
        isColdStart = false
    }
}

/**
 * The premium helper: configuration, purchases, paywalls, ads, analytics, rating and support, for
 * the app to reach through getInstance() once initialize() has run.
 */
class PremiumHelper private constructor(internal val application: Application, appConfig: PremiumHelperConfiguration) {

    /**
     * SupervisorJob keeps one failed child, such as an ad load, from cancelling its siblings.
     * Every coroutine here starts on the main thread.
     */
    private val phScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val appInstanceId = AppInstanceId(application)

    val preferences = Preferences(application)

    val utils = ExternalUtils()

    val debugDataManager = DebugDataManager()

    internal val debugOverlayManager = DebugOverlayManager(debugDataManager)

    /**
     * Made once analytics, which reads the configuration, exists; until then no Toto values apply.
     */
    lateinit var totoManager: TotoManager
        private set

    /**
     * Property initializers run in declaration order, so totoManager is still unset while
     * configuration and analytics are built. The lambda returns an empty map until then, instead
     * of throwing on an uninitialized lateinit.
     */
    val configuration = Configuration(appConfig) { if (::totoManager.isInitialized) totoManager.cachedConfig else emptyMap() }

    val analytics = Analytics(application, phScope, configuration, utils, appInstanceId, debugDataManager)

    /**
     * TotoManager needs analytics, so this init block must stay below the analytics property.
     */
    init {
        totoManager = TotoManager(application, analytics, appInstanceId)
    }

    val billing = Billing(application, preferences, phScope)

    val consentApi = ConsentManager(application)

    val relaunchCoordinator = RelaunchCoordinator(application, preferences, configuration)

    val rateHelper = RateHelper(preferences)

    val contactSupportApi = ContactSupport

    val shareApi = ShareApi()

    val settingsApi = SettingsApi()

    private val premiumRouteManager = PremiumRouteManager()

    val premiumRouteApi: PremiumRouteApi = premiumRouteManager

    var serverDrivenLayoutManager: ServerDrivenLayoutManager? = null
        private set

    val adManager = AdManager(application, configuration, preferences, analytics, phScope)

    val adsApi = AdsApiHolder(adManager)

    val isDebugMode: Boolean
        get() = configuration.isDebugMode

    /**
     * True when there is no intro to show, or the user has been through it.
     */
    val isIntroComplete: Boolean
        get() = configuration.appConfig.introActivityClass == null || preferences.get("intro_complete", false)

    /**
     * True when the splash stopped waiting for the start-up work before it was done.
     */
    var isInitTimerExpired = false
        private set

    /**
     * The start-up work: purchases, remote configuration, the server-driven paywall, ads and the
     * Toto configuration's fetches.
     */
    private val initialization = phScope.launch(start = CoroutineStart.LAZY) {
        billing.getActivePurchases()
        // Suspends until updateFirebaseConfig calls back, so every later step reads the updated
        // remote values.
        suspendCancellableCoroutine { continuation -> configuration.updateFirebaseConfig { continuation.resume(Unit) } }
        AttributionManager(phScope, application, configuration, preferences, analytics, consentApi)
        // A paywall layout loads only when the PH_PAYWALL value is non-empty. Otherwise
        // serverDrivenLayoutManager stays null, and null is what onConfigurationReady receives.
        if (configuration.get(BuildConfig.PH_PAYWALL).isNotEmpty()) {
            // The lambda treats the device as offline when ConnectivityManager reports no active
            // network.
            serverDrivenLayoutManager = ServerDrivenLayoutManager(configuration, analytics) { context ->
                context.getSystemService(ConnectivityManager::class.java).activeNetwork == null
            }.also { it.loadLayout(application, SERVER_DRIVEN_LAYOUT_TIMEOUT) }
        }
        premiumRouteManager.onConfigurationReady(serverDrivenLayoutManager)
        adManager.initAds()
        TotoInitWorker.scheduleNow(application)
        TotoInitWorker.schedule(application)
    }

    private val currentScreenHolder = CurrentScreenHolder(appConfig)

    /**
     * LifecycleRegistry sends ON_START to observers in the order they were added. Moving
     * relaunchObserver ahead of analyticsObserver would clear isNextAppStartIgnored before
     * analytics checks it.
     */
    private val processObservers = listOf(
        analyticsObserver(this, application, phScope, InstallReferrer(application),
            { currentScreenHolder.screenName }, { currentScreenHolder.hasReachedMain }),
        purchaseRefreshObserver(this, phScope, TimeCapping.ofHours(1)),
        relaunchObserver(this, application)
    )

    /**
     * The observers and screen tracker are registered before the start-up job starts, so the first
     * ON_START is not missed.
     */
    private fun start() {
        application.registerActivityLifecycleCallbacks(currentScreenHolder)
        processObservers.forEach(ProcessLifecycleOwner.get().lifecycle::addObserver)
        debugOverlayManager.initialize(application, phScope)
        initialization.start()
    }

    /**
     * Ends this instance's work when initialize replaces it.
     */
    private fun stop() {
        application.unregisterActivityLifecycleCallbacks(currentScreenHolder)
        processObservers.forEach(ProcessLifecycleOwner.get().lifecycle::removeObserver)
        // Cancelling phScope also cancels the start-up job if it is still running, and any
        // analytics coroutine waiting for an activity resume, which unregisters its callback.
        phScope.cancel()
    }

    /**
     * Waits for the start-up work, but no longer than the splash may take.
     */
    internal suspend fun waitForInitialization() {
        // withTimeoutOrNull returns null only on timeout, because join() yields Unit. If start-up
        // takes 12 s, the wait ends at 10 000 ms and the flag becomes true. The timeout cancels
        // only the waiting, so the start-up job keeps running in phScope.
        isInitTimerExpired = withTimeoutOrNull(SPLASH_TIMEOUT) { initialization.join() } == null
    }

    fun hasActivePurchase() = preferences.hasActivePurchase()

    fun observePurchaseStatus(): Flow<Boolean> = billing.purchaseStatus

    suspend fun getOffer(sku: String) = billing.getOffer(sku)

    fun launchBillingFlow(activity: Activity, offer: Offer) = billing.launchBillingFlow(activity, offer)

    fun addDebugMainOffer(sku: String, price: String) = billing.addDebugOffer(sku, price)

    suspend fun loadBanner(size: PHAdSize) = adManager.loadBanner(size)

    /**
     * The next app start will not count as a start: no relaunch offer, no session capping reset.
     */
    fun ignoreNextAppStart() {
        preferences.isNextAppStartIgnored = true
    }

    fun showPrivacyPolicy(activity: Activity) = utils.openUrl(activity, configuration.appConfig.privacyPolicyUrl)

    fun showTermsAndConditions(activity: Activity) = utils.openUrl(activity, configuration.appConfig.termsUrl)

    @JvmOverloads
    fun showRateDialog(fm: FragmentManager, source: String? = null) = rateHelper.showRateDialog(fm, source)

    /**
     * After delay ms, asks a user who has not rated the app yet for a rating; otherwise shows an
     * interstitial ad. onComplete runs when the dialog or ad is done.
     *
     * @param rateDialogTheme a theme for the rate dialog; 0 or -1 for the library's
     */
    @JvmOverloads
    fun onHappyMoment(activity: AppCompatActivity, rateDialogTheme: Int = -1, delay: Int = 0, onComplete: (() -> Unit)? = null) {
        // The work runs in the activity's lifecycleScope. If the activity is destroyed during the
        // delay, nothing is shown and onComplete never runs. A delay of 0 continues at once.
        activity.lifecycleScope.launch {
            delay(delay.toLong())
            // rateHelper decides between the two paths. The rate dialog gets
            // RateContext.FromHappyMoment as its source and the caller's theme.
            if (rateHelper.shouldShowOnHappyMoment()) {
                rateHelper.showRateDialog(activity.supportFragmentManager, RateContext.FromHappyMoment.name, rateDialogTheme) {
                    onComplete?.invoke()
                }
            } else {
                // onComplete runs after the ad closes, or when it fails to show, so the caller's
                // flow always continues once the callback fires.
                adsApi.interstitialsApi.showInterstitialAd(activity, object : FullscreenAdRequestCallback() {
                    override fun onClosed() {
                        onComplete?.invoke()
                    }

                    override fun onError(error: PhAdError) {
                        onComplete?.invoke()
                    }
                })
            }
        }
    }

    companion object {
        private const val SPLASH_TIMEOUT = 10_000L
        private const val SERVER_DRIVEN_LAYOUT_TIMEOUT = 10_000L

        @Volatile
        private var instance: PremiumHelper? = null

        @JvmStatic
        fun getInstance(): PremiumHelper =
            instance ?: throw IllegalStateException("PremiumHelper.initialize() must be called first")

        /**
         * Sets the premium helper up for application and starts its start-up work.
         */
        @JvmStatic
        fun initialize(application: Application, appConfig: PremiumHelperConfiguration) {
            // The previous instance is stopped first, so its observers, callbacks and scope do not
            // keep running next to the new one.
            instance?.stop()
            instance = PremiumHelper(application, appConfig).also { it.start() }
        }
    }
}
