/*
 * Gives the process one shared entry point for fetching files from a hosting service: initialize
 * stores a single StorageRepository, and every later call goes through it. Each download overload
 * either builds a URL from path segments with getDownloadUrl or takes a ready URL. It then calls
 * download with its own fixed choice of zip handling, password, result LiveData and cache use.
 * initialize must run first, because until then every method and property throws
 * IllegalStateException.
 */
package com.telriro.storagehelper

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.telriro.storagehelper.utils.StorageResult
import java.io.File

object StorageHelper {

    /**
     * Stays null until the first initialize call and is only assigned there.
     */
    private var instance: StorageRepository? = null

    @JvmStatic
    fun initialize(
        application: Application,
        hostingService: HostingService,
        spaceName: String
    ) {
        // Once the repository is set, later calls return here, so their application, hosting
        // service and space name are ignored and the first values stay in effect.
        if (instance != null)
            return
        // Double-checked so only the first call creates the repository
        synchronized("downloadRepository"){
            // Checked again under the lock because another thread may have assigned the repository
            // between the unlocked check and entering the block.
            if (instance == null)
                instance = StorageRepository(
                    application = application,
                    hostingService = hostingService,
                    spaceName = spaceName
                )
        }
    }

    /**
     * Every public member goes through this, so using the helper before initialize fails with
     * IllegalStateException instead of a null dereference.
     */
    private fun getInstance(): StorageRepository {
        return instance
            ?: throw IllegalStateException("Please call 'initialize()' and provide space or bucket name first")
    }

    /**
     * The repository turns the path segments into a URL, and the file is fetched unzipped with no
     * result LiveData and the cache bypassed, so this overload reports no outcome.
     */
    @JvmStatic
    fun downloadFile(destDirectory: File, vararg paths: String) {
        getInstance().apply {
            val downloadUrl = getDownloadUrl(*paths)
            download(
                destFile = destDirectory,
                downloadUrl = downloadUrl,
                isZip = false,
                zipPassword = null,
                downloadableDataLiveData = null,
                useCache = false
            )
        }
    }

    /**
     * Works like the vararg downloadFile but sets isZip and passes no password.
     */
    @JvmStatic
    fun downloadZipFile(destDirectory: File, vararg paths: String) {
        getInstance().apply {
            val downloadUrl = getDownloadUrl(*paths)
            download(
                destFile = destDirectory,
                downloadUrl = downloadUrl,
                isZip = true,
                zipPassword = null,
                downloadableDataLiveData = null,
                useCache = false
            )
        }
    }

    /**
     * The first string after destDirectory is the password, and the remaining strings are path
     * segments.
     */
    @JvmStatic
    fun downloadZipFile(destDirectory: File, password: String, vararg paths: String) {
        getInstance().apply {
            val downloadUrl = getDownloadUrl(*paths)
            download(
                destFile = destDirectory,
                downloadUrl = downloadUrl,
                isZip = true,
                zipPassword = password,
                downloadableDataLiveData = null,
                useCache = false
            )
        }
    }

    /**
     * This is the only path-based plain download that can report through resultLiveData and use
     * the cache, and both are off by default.
     */
    @JvmStatic
    fun downloadFile(destDirectory: File, paths: Array<String>, resultLiveData: MutableLiveData<StorageResult<File>>? = null, useCache: Boolean = false) {
        getInstance().apply {
            val downloadUrl = getDownloadUrl(*paths)
            download(
                destFile = destDirectory,
                downloadUrl = downloadUrl,
                isZip = false,
                zipPassword = null,
                downloadableDataLiveData = resultLiveData,
                useCache = useCache
            )
        }
    }

    /**
     * For a two-argument call, Kotlin picks this overload over the defaulted one below, because it
     * prefers a candidate that needs no default arguments.
     */
    @JvmStatic
    fun downloadFile(downloadUrl: String, destDirectory: File) {
        getInstance().apply {
            download(
                destFile = destDirectory,
                downloadUrl = downloadUrl,
                isZip = false,
                zipPassword = null,
                downloadableDataLiveData = null,
                useCache = false
            )
        }
    }

    @JvmStatic
    fun downloadFile(downloadUrl: String, destDirectory: File, resultLiveData: MutableLiveData<StorageResult<File>>) {
        getInstance().apply {
            download(
                destFile = destDirectory,
                downloadUrl = downloadUrl,
                isZip = false,
                zipPassword = null,
                downloadableDataLiveData = resultLiveData,
                useCache = false
            )
        }
    }

    /**
     * Accepts any mix of LiveData and cache, and with both omitted it behaves like the
     * two-argument overload.
     */
    @JvmStatic
    fun downloadFile(downloadUrl: String,
                     destDirectory: File,
                     resultLiveData: MutableLiveData<StorageResult<File>>? = null,
                     useCache: Boolean = false) {
        getInstance().apply {
            download(
                destFile = destDirectory,
                downloadUrl = downloadUrl,
                isZip = false,
                zipPassword = null,
                downloadableDataLiveData = resultLiveData,
                useCache = useCache
            )
        }
    }

    /**
     * Downloads a ready URL as a zip with no password, no LiveData and no cache.
     */
    @JvmStatic
    fun downloadZipFile(downloadUrl: String, destDirectory: File) {
        getInstance().apply {
            download(
                destFile = destDirectory,
                downloadUrl = downloadUrl,
                isZip = true,
                zipPassword = null,
                downloadableDataLiveData = null,
                useCache = false
            )
        }
    }

    @JvmStatic
    fun downloadZipFile(downloadUrl: String, destDirectory: File, password: String) {
        getInstance().apply {
            download(
                destFile = destDirectory,
                downloadUrl = downloadUrl,
                isZip = true,
                zipPassword = password,
                downloadableDataLiveData = null,
                useCache = false
            )
        }
    }

    @JvmStatic
    fun downloadZipFile(downloadUrl: String, destDirectory: File,resultLiveData: MutableLiveData<StorageResult<File>>) {
        getInstance().apply {
            download(
                destFile = destDirectory,
                downloadUrl = downloadUrl,
                isZip = true,
                zipPassword = null,
                downloadableDataLiveData = resultLiveData,
                useCache = false
            )
        }
    }

    /**
     * A non-null password plus LiveData resolves here rather than to the nullable-password
     * overload with a defaulted cache flag.
     */
    @JvmStatic
    fun downloadZipFile(downloadUrl: String, destDirectory: File, password: String, resultLiveData: MutableLiveData<StorageResult<File>>) {
        getInstance().apply {
            download(
                destFile = destDirectory,
                downloadUrl = downloadUrl,
                isZip = true,
                zipPassword = password,
                downloadableDataLiveData = resultLiveData,
                useCache = false
            )
        }
    }

    /**
     * A null password passes no password to download, and the result LiveData and cache are both
     * optional.
     */
    @JvmStatic
    fun downloadZipFile(destDirectory: File, password: String?, paths: Array<String>,
                        resultLiveData: MutableLiveData<StorageResult<File>>? = null,
                        useCache: Boolean = false) {
        getInstance().apply {
            val downloadUrl = getDownloadUrl(*paths)
            download(
                destFile = destDirectory,
                downloadUrl = downloadUrl,
                isZip = true,
                zipPassword = password,
                downloadableDataLiveData = resultLiveData,
                useCache = useCache
            )
        }
    }

    /**
     * This is the only URL-based zip overload that can use the cache.
     */
    @JvmStatic
    fun downloadZipFile(downloadUrl: String, destDirectory: File, password: String?, resultLiveData: MutableLiveData<StorageResult<File>>, useCache: Boolean = false) {
        getInstance().apply {
            download(
                destFile = destDirectory,
                downloadUrl = downloadUrl,
                isZip = true,
                zipPassword = password,
                downloadableDataLiveData = resultLiveData,
                useCache = useCache
            )
        }
    }

    /**
     * Shows callers the URL a path-based download would use, because it is computed by the same
     * repository method.
     */
    @JvmStatic
    fun getDownloadUrl(vararg path: String): String{
        return getInstance().getDownloadUrl(*path)
    }

    /**
     * Read from the repository on each access rather than stored here.
     */
    @JvmStatic
    val baseUrl: String
        get() = getInstance().getBaseUrl()

    /**
     * Returns the same value as spaceName, since both read the repository's spaceName.
     */
    @JvmStatic
    val bucketName: String
        get() = getInstance().spaceName

    @JvmStatic
    val hostingService: HostingService
        get() = getInstance().hostingService

    @JvmStatic
    val spaceName: String
        get() = getInstance().spaceName


}
