// Stand-in for WorkManager (not served): runs each worker on a thread, again while it answers retry.
package androidx.work

import android.content.Context
import com.google.common.util.concurrent.ListenableFuture
import java.util.UUID
import kotlin.concurrent.thread

abstract class ListenableWorker(context: Context, params: WorkerParameters) {
    val id = params.id
    val inputData = params.inputData
    val runAttemptCount = params.runAttemptCount
    abstract fun startWork(): ListenableFuture<Result>

    enum class Result { SUCCESS, RETRY, FAILURE }
}

class WorkerParameters(val id: UUID, val inputData: Data, val runAttemptCount: Int)

class Data(private val values: Map<String, Int>) {
    fun getInt(key: String, default: Int) = values[key] ?: default
}

class WorkManager(private val context: Context) {
    /**
     * Reruns a retried worker at once, in a loop on a new thread, while real WorkManager waits a
     * backoff delay before the next attempt.
     */
    fun enqueue(worker: Class<out ListenableWorker>, inputData: Data) = thread {
        val id = UUID.randomUUID()
        var attempt = 0
        while (worker.getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(id, inputData, attempt++)).startWork().get() == ListenableWorker.Result.RETRY);
    }

    companion object {
        fun getInstance(context: Context) = WorkManager(context)
    }
}
