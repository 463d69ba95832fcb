/*
 * Bridges WorkManager's ListenableWorker to a callback-style perform. startWork wraps a completer
 * in a future and runs CompletionTask on the CPU executor, which calls perform with a TaskResult.
 * The subclass then calls success or retry, and TaskResult logs the outcome and sets the
 * completer. On the final attempt a retry becomes a failure, judged from the max-attempts count
 * that TaskScheduler puts into the work's input data.
 */
package ir.tapsell.internal.task

import android.content.Context

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.google.common.util.concurrent.ListenableFuture

import ir.tapsell.internal.cpuExecutor
import ir.tapsell.internal.log.Tlog

abstract class TapsellTask(
    internal val taskName: String,
    context: Context,
    workerParams: WorkerParameters
) : ListenableWorker(context, workerParams) {

    internal fun logResult(result: String) {
        Tlog.trace(
            tag = "Task",
            message = "Task $taskName finished with result $result",
            "Id" to id.toString()
        )
    }

    fun isFinalAttempt(): Boolean {
        // A missing count reads as -1, which counts as final, so retry fails at once.
        // runAttemptCount starts at 0, so with maxAttempts 3, attempts 0 and 1 retry and attempt 2
        // is final.
        val maxAttempts = inputData.getInt(DATA_MAX_ATTEMPTS_COUNT, -1)
        return maxAttempts == -1 || runAttemptCount == maxAttempts - 1
    }

    open fun onMaximumRetriesReached() {
        Tlog.warn(
            tag = "Task",
            message = "Maximum number of attempts " +
                "reached for task $taskName, the task will be aborted"
        )
    }

    override fun startWork(): ListenableFuture<Result> =
        CallbackToFutureAdapter.getFuture { completer ->
            cpuExecutor(CompletionTask(this, completer))
        }

    abstract fun perform(result: TaskResult)

    companion object {
        const val DATA_TASK_NAME = "%task_name"
        const val DATA_MAX_ATTEMPTS_COUNT = "%max_attempts_count"
    }
}

class TaskOptions(val worker: Class<out TapsellTask>, val maxAttempts: Int)

class TaskScheduler(private val context: Context) {
    fun scheduleTask(options: TaskOptions) = WorkManager.getInstance(context).enqueue(options.worker, Data(mapOf(TapsellTask.DATA_MAX_ATTEMPTS_COUNT to options.maxAttempts)))
}

internal class CompletionTask(task: TapsellTask, completer: Completer<Result>) : () -> Unit by {
    val result = TaskResult(task, completer)
    try {
        task.perform(result)
    } catch (e: Exception) {
        Tlog.error("Task", "Task ${task.taskName} failed", e)
        result.retry()
    }
}

class TaskResult internal constructor(private val task: TapsellTask, private val completer: Completer<Result>) {
    fun success() = complete(Result.SUCCESS)
    fun retry() = if (task.isFinalAttempt()) task.onMaximumRetriesReached().let { complete(Result.FAILURE) } else complete(Result.RETRY)

    private fun complete(result: Result) {
        task.logResult("$result")
        completer.set(result)
    }
}
