/*
 * Requests the remote parameters for this app and user, stores one applied value per parameter,
 * and reports each attempt to analytics. getConfig does the work: it sends the package name and
 * app instance id, records the code and latency, and throws on a failed or empty answer. On
 * success it replaces all stored values with fresh picks. init returns the same result as a
 * PHResult instead of throwing, and cachedConfig reads the stored picks.
 */
package com.telriro.premiumhelper.toto

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.core.content.edit
import com.google.gson.annotations.SerializedName
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.util.AppInstanceId
import com.telriro.premiumhelper.util.PHResult
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Fetches the remote configuration from the Toto service. Each parameter comes with weighted
 * values; the one applied is picked by weight, the same one for a user each time, and the applied
 * values are kept for the configuration to read.
 */
class TotoManager(
    private val application: Application,
    private val analytics: Analytics,
    private val appInstanceId: AppInstanceId
) {
    data class Param(
        @SerializedName("name") val name: String,
        @SerializedName("values") val weightedValues: Map<String, Int>
    )

    class Config(val params: List<Param>, val responseInfo: TotoApiResponseInfo)

    class GetConfigResponse(val info: TotoApiResponseInfo)

    internal class ConfigBody(@SerializedName("params") val params: List<Param>)

    internal interface TotoApi {
        @GET("config")
        suspend fun getConfig(@Query("package") packageName: String, @Query("user_id") userId: String): Response<ConfigBody>
    }

    /**
     * Holds only the applied values, one string per parameter name; each successful fetch clears
     * it before writing.
     */
    private val prefs = application.getSharedPreferences("toto_config", Context.MODE_PRIVATE)

    /**
     * Built on first use; Retrofit requires the base URL to end in a slash.
     */
    private val api: TotoApi by lazy {
        Retrofit.Builder()
            .baseUrl(application.getString(R.string.ph_toto_url))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TotoApi::class.java)
    }

    /**
     * Status of the last config request, also kept when it failed; null until one has answered.
     */
    var lastGetConfigResponse: GetConfigResponse? = null
        private set

    /**
     * The applied values of the last configuration fetched, by parameter name.
     */
    val cachedConfig: Map<String, String>
        get() = prefs.all.mapValues { it.value.toString() }

    suspend fun init(): PHResult<Config> =
        try {
            PHResult.Success(getConfig())
        } catch (e: Exception) {
            PHResult.Failure(e)
        }

    suspend fun getConfig(): Config {
        // The same id is sent as user_id and seeds pick, so a user keeps the same values across
        // fetches while the weights stay the same.
        val userId = appInstanceId.get()
        val start = SystemClock.elapsedRealtime()
        try {
            val response = api.getConfig(application.packageName, userId)
            // Recorded before the success check, so an HTTP error code is also kept in
            // lastGetConfigResponse; a network exception leaves the previous value.
            val info = TotoApiResponseInfo(response.code(), SystemClock.elapsedRealtime() - start)
            lastGetConfigResponse = GetConfigResponse(info)
            val body = response.body()
            // Thrown here so the catch below logs it like any other error before passing it on.
            if (!response.isSuccessful || body == null) throw HttpException(response)
            analytics.onGetTotoConfig(info, response.headers()["x-cache"])
            prefs.edit {
                // Clearing first drops parameters that the new response no longer has; a null pick
                // removes its key instead of storing it.
                clear()
                body.params.forEach { putString(it.name, it.pick(userId)) }
            }
            return Config(body.params, info)
        } catch (e: Exception) {
            analytics.onGetTotoConfigFailed(e)
            throw e
        }
    }

    /**
     * Walks the values by weight to the user's point, e.g. weights {a: 1, b: 3} give a to a
     * quarter of the users and b to the rest.
     */
    private fun Param.pick(userId: String): String? {
        // floorMod keeps the point between 0 and total - 1, even for a negative hash; an empty or
        // all-zero map gets a total of 1.
        var point = Math.floorMod((userId + name).hashCode(), weightedValues.values.sum().coerceAtLeast(1))
        // Example: weights {a: 1, b: 3} and point 2 give 2 - 1 = 1 after a, which is not below
        // zero, then 1 - 3 = -2 after b, so b is returned; for an empty map or all-zero weights
        // the result is null.
        return weightedValues.entries.firstOrNull { point -= it.value; point < 0 }?.key
    }
}

fun Analytics.onGetTotoConfig(responseInfo: TotoApiResponseInfo, xcache: String?) {
    onFirstTotoResult(responseInfo.isSuccess)

    sendEvent(
        "TotoGetConfig", mapOf(
            "splash_timeout" to false,
            "toto_response_code" to responseInfo.responseCode.toString(),
            "toto_latency" to responseInfo.responseTime,
            "x_cache" to xcache
        )
    )
}

fun Analytics.onGetTotoConfigFailed(error: Throwable) {
    // Failure events put the exception message where the response code goes and carry no latency.
    onFirstTotoResult(false)

    sendEvent(
        "TotoGetConfig", mapOf(
            "splash_timeout" to false,
            "toto_response_code" to error.message,
            "x_cache" to ""
        )
    )
}

fun Analytics.onPostTotoConfigFailed(error: Exception) {
    sendEvent("TotoPostConfig", mapOf("toto_response_code" to error.message))
}

fun Analytics.onPostTotoConfigSuccess(responseInfo: TotoApiResponseInfo) {
    sendEvent(
        "TotoPostConfig", mapOf(
            "toto_response_code" to responseInfo.responseCode.toString(),
            "toto_latency" to responseInfo.responseTime
        )
    )
}

fun Analytics.onTotoRegisterFailed(error: Exception) {
    sendEvent("TotoRegister", mapOf("toto_response_code" to error.message))
}

fun Analytics.onTotoRegisterSuccess(responseInfo: TotoApiResponseInfo) {
    sendEvent(
        "TotoRegister", mapOf(
            "toto_response_code" to responseInfo.responseCode.toString(),
            "toto_latency" to responseInfo.responseTime
        )
    )
}
