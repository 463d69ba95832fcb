/*
 * A small push stream: accept calls each subscriber on the caller's thread. A replaying relay also
 * keeps the latest item, which justDo hands to each new subscriber at once.
 */
package ir.tapsell.utils.common.rx

import ir.tapsell.internal.cpuExecutor
import ir.tapsell.utils.common.Time
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class Relay<T : Any>(private val replay: Boolean = false) {
    internal val subscribers = CopyOnWriteArrayList<(T) -> Unit>()
    @Volatile internal var latest: T? = null

    fun accept(item: T) {
        if (replay) latest = item
        subscribers.forEach { it(item) }
    }

    fun throttleLast(window: Time) = Relay<T>().also { out ->
        val last = AtomicReference<T>()
        // The first item schedules one emit on cpuExecutor after the window, and later items only
        // overwrite; items a then b within one window emit b.
        justDo { if (last.getAndSet(it) == null) cpuExecutor(window) { out.accept(last.getAndSet(null)) } }
    }

    fun emitEvery(count: Int) = Relay<T>().also { out ->
        val seen = AtomicInteger()
        justDo { if (seen.incrementAndGet() % count == 0) out.accept(it) }
    }
}

fun <T : Any> Relay<T>.justDo(f: (T) -> Unit) {
    subscribers += f
    latest?.let(f)
}
