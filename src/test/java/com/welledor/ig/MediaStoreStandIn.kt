/*
 * Lets the app save to MediaStore and read back from it under Robolectric. openFile maps a uri's
 * last segment to a media- file in the cache directory, so whatever is written is read back from
 * that same file. Updates report one row, deletes report none, and queries and types give null.
 */
package com.welledor.ig

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * The device's media store, which Robolectric has not: each item inserted is a file.
 */
class MediaStoreStandIn : ContentProvider() {
    private fun file(uri: Uri) = File(context!!.cacheDir, "media-" + uri.lastPathSegment)
    override fun onCreate() = true
    /**
     * Every insert returns id 1, so two inserts under the same uri share one backing file.
     */
    override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, 1)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri) = null
}
