/*
 * Runs as the background job queued for data messages; it only logs a line and reports success, so
 * WorkManager does not retry it.
 */
package vn.co.fennovo.sharkmarket.pushnotification

import android.content.Context
import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters

class MyWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {
        Log.d("MyWorker", "Performing long running task in scheduled job")

        // Indicate whether the task finished successfully with the Result
        return Result.success()
    }
}
