/*
 * Names the two storage backends the storage helper can use.
 */
package com.telriro.storagehelper

/**
 * Where the files are stored: Google Cloud Storage or DigitalOcean Spaces.
 */
enum class HostingService {
    GCS,
    DIGITAL_OCEAN
}
