/*
 * Reads a product's free trial length from the pattern in its id.
 */
package com.telriro.premiumhelper.util

object SubscriptionUtils {

    enum class FreeTrialPeriod(val days: Int) {
        NONE(0),
        THREE_DAYS(3),
        SEVEN_DAYS(7),
        THIRTY_DAYS(30)
    }

    /**
     * The trial a product gives, read from its id: "pro_7_day_trial" gives SEVEN_DAYS, an id
     * without "_N_day" gives NONE.
     */
    fun getFreeTrialPeriod(sku: String): FreeTrialPeriod =
        FreeTrialPeriod.entries.firstOrNull { it != FreeTrialPeriod.NONE && sku.contains("_${it.days}_day") }
            ?: FreeTrialPeriod.NONE
}
