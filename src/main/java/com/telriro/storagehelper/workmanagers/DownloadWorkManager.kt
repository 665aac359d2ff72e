/*
 * Runs as a coroutine worker on the IO dispatcher. It checks the URL, streams the response body
 * into the incomplete file while reporting rising percentages, and then swaps that file in for the
 * final name. Every outcome is returned as Result data under the keys described below, and an
 * IOException also deletes the partial file and is recorded. The destination directory is created
 * if missing.
 */
package com.telriro.storagehelper.workmanagers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.telriro.storagehelper.utils.Consts.INCOMPLETE_SUFFIX
import com.telriro.storagehelper.utils.Consts.NETWORK_ACCESS_THRESHOLD
import com.telriro.storagehelper.utils.CrashlyticsUtils
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads "url" into "dest_directory_path" under the URL's last segment, through a
 * "-incomplete" file renamed when the download ends. Reports "progress" in percent while running,
 * "result" (the file's path) on success, "url_error" when the URL is invalid or not served and
 * "error" on a network failure.
 */
class DownloadWorkManager(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val url = inputData.getString("url")
        // A missing URL, or one OkHttp cannot parse, fails with url_error before any network call
        // is made.
        val request = url?.toHttpRequest() ?: return@withContext Result.failure(workDataOf("url_error" to true))
        val file = File(inputData.getString("dest_directory_path")!!, url.substringAfterLast("/"))
        val incompleteFile = File(file.path + INCOMPLETE_SUFFIX)
        // The connect and read timeouts both use NETWORK_ACCESS_THRESHOLD, read as milliseconds.
        val client = OkHttpClient.Builder()
            .connectTimeout(NETWORK_ACCESS_THRESHOLD, TimeUnit.MILLISECONDS)
            .readTimeout(NETWORK_ACCESS_THRESHOLD, TimeUnit.MILLISECONDS)
            .build()
        try {
            // use closes the response on every path, including the early url_error return for a
            // non-2xx status.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext Result.failure(workDataOf("url_error" to true))
                val body = response.body!!
                file.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    incompleteFile.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var done = 0L
                        var progress = 0
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            // The percentage is sent only when it rises, and only when the length
                            // is known; an unknown length is -1, so no progress is sent. For a
                            // 200000-byte body, the first 8192 bytes give 4%.
                            if (body.contentLength() > 0 && done * 100 / body.contentLength() > progress) {
                                progress = (done * 100 / body.contentLength()).toInt()
                                setProgress(workDataOf("progress" to progress))
                            }
                        }
                    }
                }
            }
            // Any file already at the target path is deleted first, so the rename can take its
            // name.
            file.delete()
            incompleteFile.renameTo(file)
            Result.success(workDataOf("result" to file.path))
        } catch (e: IOException) {
            CrashlyticsUtils.recordException(e)
            // A failed download leaves no partial file behind, so a retry starts from empty.
            incompleteFile.delete()
            Result.failure(workDataOf("error" to true))
        }
    }

    /**
     * OkHttp's url() throws IllegalArgumentException for a malformed URL, and this turns that into
     * null.
     */
    private fun String.toHttpRequest(): Request? =
        try {
            Request.Builder().url(this).build()
        } catch (e: IllegalArgumentException) {
            null
        }
}
