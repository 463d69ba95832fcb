/*
 * Provides two scheduled pools of two threads each, for CPU and IO work, and a UI executor that
 * posts each task to the main looper.
 */
package ir.tapsell

import android.os.Handler
import android.os.Looper
import ir.tapsell.utils.common.Time
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor

object AppExecutors {
    val cpu = Scheduled()
    val io = Scheduled()
    val ui = Executor { Handler(Looper.getMainLooper()).post(it) }

    class Scheduled : ScheduledThreadPoolExecutor(2) {
        fun schedule(delay: Time, f: () -> Unit) = schedule(f, delay.value, delay.unit)
    }
}
