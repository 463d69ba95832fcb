/*
 * Keeps a registry of components keyed by class and a set of platform names, and runs startup from
 * a list of descriptors. Each descriptor's initializer is built by reflection and preInitialized,
 * going depth first through its sub-components. postInitialize then runs on every started
 * initializer in that same order.
 */
package ir.tapsell.internal

import android.content.Context
import ir.tapsell.internal.init.ComponentDescriptor
import ir.tapsell.internal.init.TapsellComponentInitializer
import ir.tapsell.internal.log.Tlog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

object TapsellInternals {
    private val components = ConcurrentHashMap<Class<*>, Any>()
    val platforms = CopyOnWriteArraySet<String>()

    fun <T : Any> registerComponent(name: String, type: Class<T>, component: T) { components[type] = component }

    @Suppress("UNCHECKED_CAST")
    fun <T> getComponent(type: Class<T>) = components[type] as T?
    fun registerPlatform(platform: String) = platforms.add(platform)

    fun initialize(context: Context, descriptors: List<ComponentDescriptor>) {
        val started = mutableListOf<TapsellComponentInitializer>()
        fun preInitialize(descriptors: List<ComponentDescriptor>): Unit = descriptors.forEach {
            try {
                val initializer = Class.forName(it.initializerClass).getConstructor().newInstance() as TapsellComponentInitializer
                initializer.preInitialize(context)
                started += initializer
                preInitialize(initializer.getSubComponents())
            } catch (e: Exception) {
                Tlog.error("Init", "${it.name} is missing or failed", e)
            }
        }
        preInitialize(descriptors)
        started.forEach { it.postInitialize(context) }
    }
}
