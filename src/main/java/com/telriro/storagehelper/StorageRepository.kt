/*
 * Resolves a remote file to a local one. download takes the file name from the URL's last segment
 * and, when allowed, reuses a non-empty cached copy. Otherwise it enqueues a DownloadWorkManager
 * job that runs only with network access, and forwards that job's progress and outcome to the
 * caller's LiveData as StorageResult values. A zip archive, cached or freshly downloaded, is
 * extracted into destFile through ZipUtils.unzip, and that result is posted instead of the file.
 * getBaseUrl and getDownloadUrl build URLs from hostingService and spaceName.
 */
package com.telriro.storagehelper

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.telriro.premiumhelper.R
import com.telriro.storagehelper.utils.Consts.BASE_DO_URL_1
import com.telriro.storagehelper.utils.Consts.BASE_DO_URL_2
import com.telriro.storagehelper.utils.CrashlyticsUtils
import com.telriro.storagehelper.utils.ErrorType
import com.telriro.storagehelper.utils.StorageResult
import com.telriro.storagehelper.utils.ZipUtils
import com.telriro.storagehelper.workmanagers.DownloadWorkManager
import java.io.File

class StorageRepository constructor(private val application: Application, val hostingService: HostingService, val spaceName: String) {

    /**
     * Returns the file only when it exists and is non-empty, so a zero-length leftover forces a
     * new download. A blank name gives null, and any exception gives null after it is reported to
     * Crashlytics.
     */
    private fun getCachedFile(destDirectory: File, fileName: String) : File? {
        return if (fileName.isBlank()) null
        else {
            try {
                val cachedFile = File(destDirectory, fileName)
                if (cachedFile.exists() && cachedFile.length() > 0) cachedFile else null
            }
            catch (throwable : Exception) {
                CrashlyticsUtils.recordException(throwable)
                null
            }
        }
    }

    fun download(downloadUrl : String, destFile : File, isZip : Boolean, zipPassword : String?, downloadableDataLiveData : MutableLiveData<StorageResult<File>>?, useCache : Boolean) {

        // For example, ".../space/a.zip" gives "a.zip". A URL ending in "/" gives an empty name,
        // which is rejected below. A URL with no "/" is used whole, because lastIndexOf returns
        // -1.
        val fileName = if (downloadUrl.isNotEmpty()) downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1) else ""
        if (fileName.isEmpty()) {
            Log.e("StorageHelper", "Invalid URL: '$downloadUrl'")
            downloadableDataLiveData?.value = StorageResult.Error(ErrorType.INVALID_URL_ERROR)
            return
        }

        // On a cache hit the result is posted right away and the method returns, so no work is
        // enqueued and no Progress value is ever posted. destFile serves both as the cache
        // directory and as the extraction target.
        if (useCache) {
            getCachedFile(destFile, fileName)?.let {
                if (isZip) downloadableDataLiveData?.value = ZipUtils.unzip(it, destFile, zipPassword) else downloadableDataLiveData?.value = StorageResult.Success(it)
                return
            }
        }

        val workRequest = OneTimeWorkRequest.Builder(DownloadWorkManager::class.java)
                .setConstraints(
                        Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                )
                .setInputData(Data.Builder()
                        .putString("url", downloadUrl)
                        .putString("dest_directory_path", destFile.toString())
                        .build())
                .build()

        val workManager = WorkManager.getInstance(application)
        workManager.enqueue(workRequest)

        // LiveData requires observeForever and setting value on the main thread, so download must
        // be called there. A forever observer is not tied to any lifecycle, so it stays attached
        // until it removes itself below.
        workManager.getWorkInfoByIdLiveData(workRequest.id).observeForever(object : Observer<WorkInfo> {
            override fun onChanged(workInfo: WorkInfo) {
                if (workInfo.state == WorkInfo.State.RUNNING) {
                    // Falls back to 0 while the worker has not yet reported any progress.
                    val progress = workInfo.progress.getInt("progress", 0)
                    downloadableDataLiveData?.value = StorageResult.Progress(progress)

                } else if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                    // The worker's "result" output holds the downloaded file's path. If it is
                    // missing, the caller gets UNKNOWN_ERROR.
                    workInfo.outputData.getString("result")?.apply {
                        val file = File(this)
                        if (isZip) downloadableDataLiveData?.value = ZipUtils.unzip(File(this), destFile, zipPassword) else downloadableDataLiveData?.value = StorageResult.Success(file)
                    } ?: run { downloadableDataLiveData?.value = StorageResult.Error(ErrorType.UNKNOWN_ERROR) }
                }
                else if (workInfo.state == WorkInfo.State.FAILED) {
                    // Only the presence of a Boolean under each key is checked, not its value.
                    // "error" is tested before "url_error", so when both are present the result is
                    // a network error.
                    if (workInfo.outputData.hasKeyWithValueOfType("error", Boolean::class.javaObjectType)) downloadableDataLiveData?.value = StorageResult.Error(ErrorType.NETWORK_CONNECTION_ERROR)
                    else if (workInfo.outputData.hasKeyWithValueOfType("url_error", Boolean::class.javaObjectType)) downloadableDataLiveData?.value = StorageResult.Error(ErrorType.INVALID_URL_ERROR)
                    else downloadableDataLiveData?.value = StorageResult.Error(ErrorType.UNKNOWN_ERROR)
                }

                // A CANCELLED job also counts as finished, so the observer is detached without
                // posting anything.
                if (workInfo.state.isFinished) {
                    workManager.getWorkInfoByIdLiveData(workRequest.id).removeObserver(this)
                }
            }

        })
    }

    fun getBaseUrl() : String {
        // For GCS, spaceName is appended to a string-resource prefix. Otherwise spaceName is
        // placed between the two DigitalOcean constants as a subdomain.
        return if (hostingService == HostingService.GCS) "${application.getString(R.string.ph_storage_gcs_url)}$spaceName"
        else "$BASE_DO_URL_1$spaceName$BASE_DO_URL_2"
    }

    /**
     * With base B, ("a", "b.zip") gives "B/a/b.zip", and calling with no arguments gives B alone.
     * A single argument that already contains B is treated as a full URL and returned unchanged.
     */
    fun getDownloadUrl(vararg path : String) : String{
        if (path.size == 1 && path[0].contains(getBaseUrl())) {
            return path[0]
        }
        val builder = StringBuilder()
        builder.append(getBaseUrl())
        for (pathItem in path) {
            builder.append("/").append(pathItem)
        }
        return builder.toString()
    }
}
