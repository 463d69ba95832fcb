/*
 * Installs a default uncaught exception handler. It logs each crash with data from the registered
 * providers, then passes the crash to the handler that was set before it.
 */
package ir.tapsell.sentry.di

import android.content.Context
import ir.tapsell.internal.TapsellInternals
import ir.tapsell.internal.init.TapsellComponentInitializer
import ir.tapsell.internal.log.Tlog

class SentryComponent(private val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    private val providers = mutableListOf<() -> Map<String, Any>>()
    fun registerDataProvider(provider: () -> Map<String, Any>) = providers.add(provider)

    override fun uncaughtException(thread: Thread, e: Throwable) {
        // Provider maps are flattened into pairs, so a key given by two providers keeps the later
        // value in the logged map.
        Tlog.error("Sentry", "Crash", e, *providers.flatMap { it().toList() }.toTypedArray())
        previous?.uncaughtException(thread, e)
    }
}

internal class SentryInitializer : TapsellComponentInitializer() {
    override fun preInitialize(context: Context) = SentryComponent(Thread.getDefaultUncaughtExceptionHandler()).let {
        Thread.setDefaultUncaughtExceptionHandler(it)
        TapsellInternals.registerComponent("Sentry", SentryComponent::class.java, it)
    }
}
