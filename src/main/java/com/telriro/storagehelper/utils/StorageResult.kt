/*
 * Value posted to download observers: a result, an ErrorType failure or an integer progress.
 */
package com.telriro.storagehelper.utils

sealed class StorageResult<T> {
    class Success<T>(var data: T) : StorageResult<T>()
    class Error<T>(var errorType: ErrorType) : StorageResult<T>()
    class Progress<T>(var progress : Int) : StorageResult<T>()
}
