/*
 * Downloads zipped stickers through StorageHelper from LocalServer. An existing one is unzipped
 * into the cache's stickers directory, keeping its own folder; a missing one ends in
 * INVALID_URL_ERROR.
 */
package com.telriro.storagehelper

import androidx.lifecycle.MutableLiveData
import androidx.startup.InitializationProvider
import com.telriro.premiumhelper.awaitMain
import com.telriro.premiumhelper.validateNetwork
import com.telriro.storagehelper.utils.ErrorType
import com.telriro.storagehelper.utils.StorageResult
import java.io.File
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageHelperTest {

    /**
     * downloadZipFile posts its states into the LiveData. Progress states are passed over, so the
     * call returns the first Success or Error for the path parts "animations" and name.
     */
    private fun download(directory: File, name: String): StorageResult<File> {
        val result = MutableLiveData<StorageResult<File>>()
        StorageHelper.downloadZipFile(directory, null, arrayOf("animations", name), result)
        // value is read without an observer, and each post replaces the last, so every poll sees
        // the latest state.
        return awaitMain { result.value?.takeUnless { it is StorageResult.Progress } }
    }

    @Test
    fun downloadsAndUnzipsAStickerFromTheServerAndReportsAMissingOne() {
        LocalServer.start(File("stubs/server"))
        validateNetwork()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val application = RuntimeEnvironment.getApplication()
        // StorageHelper is initialized after the startup provider and before any download.
        StorageHelper.initialize(application, HostingService.GCS, "scribbl")
        val directory = File(application.cacheDir, "stickers")

        val unzipped = download(directory, "crown.zip") as StorageResult.Success
        assertEquals(directory, unzipped.data)
        // The archive's "crown" folder lands under the directory returned as data.
        assertTrue(File(directory, "crown/metadata.txt").isFile)
        assertTrue(File(directory, "crown/anim_00009.png").isFile)

        val missing = download(directory, "missing.zip") as StorageResult.Error
        assertEquals(ErrorType.INVALID_URL_ERROR, missing.errorType)
    }
}
