/*
 * Declares the Retrofit call that posts one conversion event to the attribution endpoint. All
 * event data travels in the query string, and the request carries two fixed headers plus the
 * User-Agent and X-Forwarded-For headers. The result comes back as the parsed AttributionResponse
 * wrapped in a Retrofit Response.
 */
package com.telriro.premiumhelper.attribution

import retrofit2.Response
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface AttributionApi {
    @POST("/pagead/conversion/app/1.0")
    @Headers(
        "Content-Type: application/json",
        "Content-Length: 0"
    )
    /**
     * The call suspends, so callers need a coroutine. A non-2xx status returns normally with an
     * error body, while a network failure throws.
     */
    suspend fun attribute(
        @Header("User-Agent") userAgent: String,
        @Header("X-Forwarded-For") xForwardedFor: String,
        @Query("dev_token") devToken: String = "YOUR_DEV_TOKEN",
        @Query("link_id") linkId: String,
        @Query("app_event_type") appEventType: String = "custom",
        @Query("app_event_name") appEventName: String = "ph_open",
        @Query("rdid") rdid: String,
        @Query("id_type") idType: String = "advertisingid",
        @Query("lat") lat: String = "0",
        @Query("eea") eea: Int,
        @Query("app_version") appVersion: String,
        @Query("os_version") osVersion: String,
        @Query("sdk_version") sdkVersion: String,
        @Query("timestamp") timestamp: String
    ): Response<AttributionResponse>
}
