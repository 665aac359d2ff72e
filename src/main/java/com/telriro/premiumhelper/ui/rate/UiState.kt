package com.telriro.premiumhelper.ui.rate

import androidx.annotation.StringRes

/**
 * The rate dialog's state: the stars picked, whether the feedback button shows (showStars, for a
 * grade below 5) with its text, the hint, and whether rating in the store is open (grade 5).
 */
internal data class UiState(
    val star1Selected: Boolean,
    val star2Selected: Boolean,
    val star3Selected: Boolean,
    val star4Selected: Boolean,
    val star5Selected: Boolean,
    val showStars: Boolean,
    @StringRes val feedbackTextRes: Int,
    val showHint: Boolean,
    val rateEnabled: Boolean
)
