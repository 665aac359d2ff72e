/*
 * Extracts a zip archive into a directory with zip4j and maps the outcome to a StorageResult.
 * zip4j extracts on its own thread while this thread polls the progress monitor every 10 ms, so
 * unzip blocks its caller until extraction ends. A password is set only when the archive is
 * encrypted and one was given. On success the archive is deleted and the destination directory is
 * returned. An error reported by the monitor maps to ZIP_PASSWORD_ERROR; a thrown WRONG_PASSWORD
 * also does, and any other ZipException maps to ZIP_FILE_ERROR.
 */
package com.telriro.storagehelper.utils

import android.util.Log
import java.io.File
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.progress.ProgressMonitor

object ZipUtils {

    fun unzip(zipFile: File, destDirectory : File, password : String?): StorageResult<File> {
        try {
            val zFile = ZipFile(zipFile)
            val progressMonitor = zFile.progressMonitor

            if (zFile.isEncrypted && password != null) {
                zFile.setPassword(password.toCharArray())
            }

            zFile.isRunInThread = true
            zFile.extractAll(destDirectory.toString())
            // Wait for the extraction thread to finish; the pause lets this thread see its state change.
            while (progressMonitor.state != ProgressMonitor.State.READY) {
                Thread.sleep(10)
            }
            if (progressMonitor.result == ProgressMonitor.Result.ERROR) {
                progressMonitor.exception.printStackTrace()
                return StorageResult.Error(ErrorType.ZIP_PASSWORD_ERROR)
            }
            zipFile.delete()
        }
        catch (e: ZipException) {
            Log.e("StorageHelper", e.localizedMessage ?: "Invalid Zip File.")
            CrashlyticsUtils.recordException(e)
            return if (e.type == ZipException.Type.WRONG_PASSWORD) StorageResult.Error(ErrorType.ZIP_PASSWORD_ERROR) else StorageResult.Error(ErrorType.ZIP_FILE_ERROR)
        }
        return StorageResult.Success(destDirectory)
    }
}
