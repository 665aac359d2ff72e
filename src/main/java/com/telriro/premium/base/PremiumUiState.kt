/*
 * Loading, success with data, or failure with an exception. Because T is declared out, Loading and
 * Failed fit any T.
 */
package com.telriro.premium.base

sealed interface PremiumUiState<out T> {
    data object Loading : PremiumUiState<Nothing>
    data class Success<T>(val data: T) : PremiumUiState<T>
    data class Failed(val error: Exception) : PremiumUiState<Nothing>
}
