/*
 * Thin wrappers that route work to the shared CPU, IO and UI executors in AppExecutors. The lambda
 * overloads submit at once, and the Time overloads pass the delay to that executor's schedule.
 */
package ir.tapsell.internal

import ir.tapsell.AppExecutors
import ir.tapsell.utils.common.Time

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executor

fun cpuExecutor(): ExecutorService = AppExecutors.cpu
fun ioExecutor(): ExecutorService = AppExecutors.io
fun uiExecutor(): Executor = AppExecutors.ui

fun cpuExecutor(f: () -> Unit) {
    cpuExecutor().execute(f)
}

fun ioExecutor(f: () -> Unit) {
    ioExecutor().execute(f)
}

fun uiExecutor(f: () -> Unit) {
    uiExecutor().execute(f)
}

fun cpuExecutor(delay: Time, f: () -> Unit) {
    AppExecutors.cpu.schedule(delay, f)
}

fun ioExecutor(delay: Time, f: () -> Unit) {
    AppExecutors.io.schedule(delay, f)
}
