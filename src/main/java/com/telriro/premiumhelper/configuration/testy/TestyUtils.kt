/*
 * Decides whether the tester tools may open, using the debug flag held by the PremiumHelper
 * singleton.
 */
package com.telriro.premiumhelper.configuration.testy

import android.content.Context
import com.telriro.premiumhelper.PremiumHelper

object TestyUtils {

    /**
     * The testers' tools (secret settings, debug overlay) open only in a debug configuration.
     */
    fun checkIfTestyCouldBeUsed(context: Context): Boolean = PremiumHelper.getInstance().isDebugMode
}
