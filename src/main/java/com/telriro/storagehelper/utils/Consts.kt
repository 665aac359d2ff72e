/*
 * URL parts for DigitalOcean and Cloud Storage hosting, an incomplete-file suffix and a threshold.
 */
package com.telriro.storagehelper.utils

object Consts {
    const val NETWORK_ACCESS_THRESHOLD = 20000L
    const val BASE_DO_URL_1 = "https://"
    const val BASE_DO_URL_2 = ".nyc3.cdn.digitaloceanspaces.com"
    const val BASE_GCS_URL = "https://storage.googleapis.com/"
    const val INCOMPLETE_SUFFIX = "-incomplete"
}
