/*
 * Runs the toto manager's init as background work, either every 24 hours or once on request, in
 * both cases only while a network is connected. schedule and scheduleNow enqueue unique work under
 * separate names with KEEP, so repeat calls leave any pending work in place.
 */
package com.telriro.premiumhelper.toto

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.util.PHResult
import java.util.concurrent.TimeUnit
import retrofit2.HttpException

@Suppress("MissingPermission")
internal class TotoInitWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context,  params) {

    override suspend fun doWork(): Result {
        val result = PremiumHelper.getInstance().totoManager.init()
        // Only HTTP failures are retried, and at most twice
        if (result is PHResult.Failure && result.error is HttpException) {
            // runAttemptCount starts at 0, so a run that fails retries at counts 0 and 1 and
            // reports success at count 2.
            return if (runAttemptCount < 2) Result.retry() else Result.success()
        }
        // Success is returned after a successful init and also after failures that are not HTTP
        // errors, so those are never retried.
        return Result.success()
    }

    companion object {
        private const val TAG = "InitWorker"
        fun schedule(context: Context) {
            val constraints: Constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val pushSchedule: PeriodicWorkRequest = PeriodicWorkRequest.Builder(
                TotoInitWorker::class.java,
                24L, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInitialDelay(24L, TimeUnit.HOURS)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                TAG,
                ExistingPeriodicWorkPolicy.KEEP,
                pushSchedule
            )
        }

        fun scheduleNow(context: Context) {
            val constraints: Constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(TotoInitWorker::class.java)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "${TAG}_ONETIME",
                ExistingWorkPolicy.KEEP,
                request
            )
        }
    }
}
