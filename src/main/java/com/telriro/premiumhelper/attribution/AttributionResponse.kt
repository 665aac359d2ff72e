/*
 * Gson target for the attribution reply. Each field's JSON key comes from its SerializedName, so
 * the Kotlin names can differ from the names on the wire.
 */
package com.telriro.premiumhelper.attribution

import com.google.gson.annotations.SerializedName

/**
 * The conversion API's answer: whether the install is attributed and the ad events it comes from.
 */
data class AttributionResponse(
    @SerializedName("attributed") val attributed: Boolean,
    @SerializedName("ad_events") val adEvents: List<AdEvent>
) {
    /**
     * One ad interaction the install is credited to. Every field is nullable, so a key the reply
     * leaves out reads as null.
     */
    data class AdEvent(
        @SerializedName("ad_event_id") val adEventId: String?,
        @SerializedName("conversion_metric") val conversionMetric: String?,
        @SerializedName("campaign_type") val campaignType: String?,
        @SerializedName("campaign_id") val campaignId: Long?,
        @SerializedName("campaign_name") val campaignName: String?,
        @SerializedName("ad_type") val adType: String?,
        @SerializedName("external_customer_id") val externalCustomerId: Long?,
        @SerializedName("location") val location: Long?,
        @SerializedName("network_type") val networkType: String?,
        @SerializedName("network_subtype") val networkSubtype: String?,
        @SerializedName("ad_group_id") val adGroupId: Long?
    )
}
