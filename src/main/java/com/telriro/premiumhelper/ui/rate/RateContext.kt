/*
 * The origin of a rate prompt, each with a fixed name string.
 */
package com.telriro.premiumhelper.ui.rate

sealed class RateContext(val name: String) {
    data object FromRelaunch : RateContext("relaunch")
    data object FromHappyMoment : RateContext("happy_moment")
}
