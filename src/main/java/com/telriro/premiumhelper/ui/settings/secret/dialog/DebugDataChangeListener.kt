/*
 * A single-method callback that DebugDataManager calls after each change to its entries.
 */
package com.telriro.premiumhelper.ui.settings.secret.dialog

fun interface DebugDataChangeListener {
    fun onDataChanged()
}
