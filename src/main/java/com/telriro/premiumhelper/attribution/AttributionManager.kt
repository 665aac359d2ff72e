/*
 * Sends a single campaign attribution request per install when the configuration enables it, and
 * reports each outcome through analytics events. At construction the class launches an IO
 * coroutine that waits for the consent result and then runs makeAttributionRequest. That method
 * checks a stored preference flag and gathers the advertising ID, link ID, user agent, IP, app
 * version and timestamp. It then calls AttributionApi, which is built lazily on first use. The
 * flag is written only after a 2xx response, so every failure path leaves attribution to be
 * retried on a later launch.
 */
package com.telriro.premiumhelper.attribution

import android.annotation.SuppressLint
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.WorkerThread
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.Preferences
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.consent.ConsentManager
import com.telriro.premiumhelper.consent.ConsentResult
import java.net.NetworkInterface
import java.net.URL
import java.time.Instant
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.io.readBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

/**
 * Sends a one-time campaign attribution request to the Google Ads conversion API.
 */
class AttributionManager(
    phScope: CoroutineScope,
    private val application: Application,
    private val configuration: Configuration,
    private val preferences: Preferences,
    private val analytics: Analytics,
    private val consentManager: ConsentManager,
) {

    companion object {
        /**
         * Once this preference holds true, makeAttributionRequest returns at its first check, so
         * no further requests or events follow.
         */
        private const val KEY_ARE_ATTRIBUTES_SENT = "PH_ATTR_SENT"
    }

    /**
     * The client is built on first access, which happens only inside makeAttributionRequest on the
     * IO coroutine. The base URL is read from a string resource.
     */
    private val attributionApi: AttributionApi by lazy {
        val gson = Retrofit.Builder()
            .baseUrl(application.getString(R.string.ph_attribution_url))
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder().apply {
                    // At BODY level the interceptor logs the request line, including the query
                    // parameters, along with the headers and the response body.
                    val interceptor = HttpLoggingInterceptor()
                        .apply { level = HttpLoggingInterceptor.Level.BODY }
                    addInterceptor(interceptor)
                }
                    .connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .callTimeout(30000, TimeUnit.MILLISECONDS)
                    .build()
            )
            .build()

        gson.create(AttributionApi::class.java)
    }

    init {
        Timber.d("[AttributionManager] init")

        // When the flag is disabled, no coroutine is launched and no analytics event is sent.
        if (!configuration.get(BuildConfig.PH_CAMPAIGN_ATTRIBUTION_ENABLED)) {
            Timber.d("[AttributionManager] Campaign attributions disabled in config. Return.")
        } else {
            // The coroutine runs on the IO dispatcher because the advertising ID lookup and the
            // public IP read both block.
            phScope.launch(Dispatchers.IO) {
                // This suspends until consent resolves, and the result later decides the eea
                // parameter.
                val consentResult = consentManager.waitForConsentResult()
                makeAttributionRequest(consentResult)
            }
        }
    }

    private suspend fun makeAttributionRequest(consentResult: ConsentResult) {
        Timber.d("[AttributionManager] makeAttributionRequest")
        if (areAttributeSent()) {
            Timber.d("[AttributionManager] attributes were sent before. Return")
            return
        }
        // The event fires on every attempt that reaches this point, so it can repeat across
        // launches until a request succeeds.
        analytics.sendEvent("ph_open")
        // An empty configured link is turned into null, so the check below treats it the same as a
        // missing link.
        val linkId: String? =
            configuration.get(BuildConfig.PH_CAMPAIGN_ATTRIBUTION_LINK).ifEmpty { null }
        val deviceParams: String? = getAdvertisingId()
        // If either value is missing, both are reported and the flag stays unset, so the next
        // launch tries again.
        if (deviceParams.isNullOrEmpty() || linkId.isNullOrEmpty()) {
            Timber.w("[AttributionManager] Insufficient params:linkId=$linkId,rdid=$deviceParams")
            analytics.sendEvent(
                "campaign_insufficient_params",
                mapOf(
                    "rdid" to deviceParams,
                    "linkId" to linkId,
                )
            )
            return
        }

        val userAgent = buildUserAgent()
        // The public address is tried first, then the first non-loopback interface address. If
        // both give null, the header is sent as an empty string.
        val ip: String? = getPublicIPAddress() ?: getLocalIpAddress()
        // versionName can be null, which is why the call below falls back to an empty string.
        val appVersionName = application.packageManager
            .getPackageInfo(application.packageName, PackageManager.GET_META_DATA)
            .versionName

        // Any consent outcome other than NotRequired sends eea=1. For example, NotRequired gives
        // 0.
        val eea = if (consentResult !is ConsentResult.NotRequired) 1 else 0

        val timeStamp = buildTimeStamp()
        try {
            Timber.d("[AttributionManager] Sending request")
            val response = attributionApi.attribute(
                userAgent = userAgent,
                xForwardedFor = ip ?: "",
                linkId = linkId,
                rdid = deviceParams,
                eea = eea,
                appVersion = appVersionName ?: "",
                osVersion = Build.VERSION.RELEASE,
                sdkVersion = appVersionName ?: "",
                timestamp = timeStamp
            )
            // The flag is set before the body is parsed, so a malformed 2xx body does not trigger
            // a resend.
            if (response.isSuccessful) {
                setAttributeSent()
                handleResponse(response.body(), response.raw())
            } else {
                // A non-2xx response only logs and reports the error body. The flag stays unset,
                // so the request is retried on a later launch.
                val body = response.errorBody()?.string()
                Timber.w("[AttributionManager] Not a success response:$body")
                analytics.sendEvent("campaign_network_error", mapOf("response" to body))
            }
        } catch (ex: Exception) {
            Timber.e(ex, "[AttributionManager] Failed to send request.")
            // An exception from building the client, the network or parsing lands here, and the
            // flag is left unset.
            analytics.sendEvent("campaign_attribution_crash", mapOf("msg" to ex.message))
        }
    }

    private fun handleResponse(response: AttributionResponse?, rawResponse: Response) {
        // A 2xx response with no parsable body is reported using the raw HTTP status message.
        if (response == null) {
            analytics.sendEvent(
                "campaign_bad_response",
                mapOf("response" to rawResponse.message)
            )
            return
        }

        analytics.sendEvent("campaign_valid_response", mapOf("response" to response.toString()))

        if (!response.attributed) {
            analytics.sendEvent("campaign_not_attributed")
            return
        }

        // An attributed response with an empty adEvents list ends here without a
        // campaign_attributed event. Only the first event is ever reported.
        val attributedEvent = response.adEvents.firstOrNull() ?: return
        analytics.sendEvent(
            "campaign_attributed",
            mapOf(
                "ad_event_id" to attributedEvent.adEventId,
                "conversion_metric" to attributedEvent.conversionMetric,
                "campaign_type" to attributedEvent.campaignType,
                "campaign_id" to attributedEvent.campaignId,
                "campaign_name" to attributedEvent.campaignName,
                "ad_type" to attributedEvent.adType,
                "external_customer_id" to attributedEvent.externalCustomerId,
                "location" to attributedEvent.location,
                "network_type" to attributedEvent.networkType,
                "network_subtype" to attributedEvent.networkSubtype,
                "ad_group_id" to attributedEvent.adGroupId,
            )
        )
    }

    private fun setAttributeSent() {
        preferences.set(KEY_ARE_ATTRIBUTES_SENT, true)
    }

    private fun areAttributeSent(): Boolean {
        // Until the first successful request, this returns the default of false.
        return preferences.get(KEY_ARE_ATTRIBUTES_SENT, false)
    }

    /**
     * The result has the shape "pkg/Android 13 (Android 13; en_US; <model>; Build/<id>)", where
     * the locale is written with its toString form, such as en_US.
     */
    private fun buildUserAgent() = "${application.packageName}/" +
            "Android ${Build.VERSION.RELEASE} " +
            "(Android ${Build.VERSION.RELEASE}; ${Locale.getDefault()}; " +
            "${Build.MODEL}; " +
            "Build/${Build.ID})"

    @SuppressLint("HardwareIds")
    @WorkerThread
    private fun getAdvertisingId(): String? {
        // Any failure, such as Play services being unavailable, returns null, which sends the
        // caller down the insufficient-params path.
        return try {
            val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(application)
            Timber.d("[AttributionManager] getAdvertisingId. Result = ${advertisingIdInfo.id}")
            advertisingIdInfo.id
        } catch (ex: Exception) {
            Timber.e(ex, "[AttributionManager] Failed to getAdvertisingId")
            null
        }
    }

    @SuppressLint("MissingPermission")
    private fun getLocalIpAddress(): String? {
        try {
            // The first non-loopback address in enumeration order is returned. It may be IPv6 or
            // link-local, because no further filter is applied.
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                val enumIpAddr = intf.inetAddresses
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    if (!inetAddress.isLoopbackAddress) {
                        Timber.d("[AttributionManager] getLocalIpAddress. Result = ${inetAddress.hostAddress}")
                        return inetAddress.hostAddress
                    }
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex, "[AttributionManager] Failed to getLocalIpAddress")
        }
        Timber.d("[AttributionManager] getLocalIpAddress. Result = null")
        return null
    }

    @WorkerThread
    private fun getPublicIPAddress(): String? {
        try {
            // The whole response body, with whitespace trimmed, is taken as the address without
            // validation. Any read failure returns null.
            val url = URL(application.getString(R.string.ph_public_ip_url))
            val bytes = url.readBytes()
            val value = String(bytes, Charsets.UTF_8).trim()
            Timber.d("[AttributionManager] getPublicIPAddress. Result = $value")
            return value
        } catch (ex: Exception) {
            Timber.e(ex, "[AttributionManager] Failed to getPublicIPAddress")
        }
        return null
    }

    // Seconds since epoch with microsecond fraction, e.g. "1700000000.000123"
    private fun buildTimeStamp(): String {
        val instant = Instant.now()
        val second = instant.epochSecond
        // Integer division drops sub-microsecond digits. For example, nano 45999 gives 45, which
        // the padding turns into ".000045".
        val microsecond = instant.nano.div(1000)

        return "$second.${microsecond.toString().padStart(6, '0')}"
    }
}
