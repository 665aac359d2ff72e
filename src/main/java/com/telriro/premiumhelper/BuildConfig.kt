package com.telriro.premiumhelper

import com.telriro.premiumhelper.configuration.Configuration

/**
 * The files read the configuration entries as BuildConfig.PH_*; they are held in Configuration.Params.
 */
typealias BuildConfig = Configuration.Params
