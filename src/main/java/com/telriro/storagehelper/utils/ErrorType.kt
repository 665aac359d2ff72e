/*
 * Lists the kinds of failure the storage helper tells apart.
 */
package com.telriro.storagehelper.utils

enum class ErrorType {
    INVALID_URL_ERROR,
    NETWORK_CONNECTION_ERROR,
    ZIP_PASSWORD_ERROR,
    ZIP_FILE_ERROR,
    UNKNOWN_ERROR
}
