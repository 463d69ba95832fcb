/*
 * Builds the core services from a Context: shared preferences named tapsell, a Moshi wrapper, a
 * config backed by those preferences, and a task scheduler. CoreInitializer registers this object
 * in TapsellInternals under its class. The stored delegate saves any value as a JSON string in the
 * preferences. TapsellConfig therefore reads its map back through Moshi on every access and runs
 * its listeners after each update.
 */
package ir.tapsell.di

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import ir.tapsell.internal.TapsellInternals
import ir.tapsell.internal.init.TapsellComponentInitializer
import ir.tapsell.internal.task.TaskScheduler
import ir.tapsell.utils.common.Time
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class CoreComponent(val context: Context) {
    val preferences = context.getSharedPreferences("tapsell", Context.MODE_PRIVATE)
    val moshi = TapsellMoshi()
    val config = TapsellConfig(this)
    val scheduler = TaskScheduler(context)
}

internal class CoreInitializer : TapsellComponentInitializer() {
    override fun preInitialize(context: Context) = TapsellInternals.registerComponent("Core", CoreComponent::class.java, CoreComponent(context))
}

class TapsellMoshi {
    private val builder = Moshi.Builder().addLast(KotlinJsonAdapterFactory())
    var moshi = builder.build()

    /**
     * Rebuilds from the shared builder, so adapters added earlier are kept, and Moshi places the
     * new one ahead of KotlinJsonAdapterFactory, which addLast holds at the end.
     */
    fun enhance(adapter: Any) = run { moshi = builder.add(adapter).build() }
}

/**
 * The non-null assertion throws when the JSON is the literal null.
 */
inline fun <reified T> TapsellMoshi.read(json: String) = moshi.adapter<T>().fromJson(json)!!
inline fun <reified T> TapsellMoshi.write(value: T) = moshi.adapter<T>().toJson(value)!!

inline fun <reified T> CoreComponent.stored(key: String, default: T) = object : ReadWriteProperty<Any?, T> {
    // Decodes again on every read, and nothing is cached; a missing key gives the default.
    override fun getValue(thisRef: Any?, property: KProperty<*>) = preferences.getString(key, null)?.let { moshi.read<T>(it) } ?: default
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = preferences.edit().putString(key, moshi.write(value)).apply()
}

class TapsellConfig(core: CoreComponent) {
    private var values: Map<String, Any> by core.stored("config", emptyMap())
    private val listeners = mutableListOf<() -> Unit>()

    fun update(values: Map<String, Any>) {
        this.values = values
        listeners.forEach { it() }
    }

    fun onConfigUpdate(listener: () -> Unit) = listeners.add(listener)
    fun getBoolean(key: String, default: Boolean) = values[key] as? Boolean ?: default
    fun getInteger(key: String, default: Int) = (values[key] as? Number)?.toInt() ?: default
    /**
     * Numbers are read as milliseconds, so 1500 gives Time(1500, MILLISECONDS).
     */
    fun getTime(key: String, default: Time) = (values[key] as? Number)?.let { Time(it.toLong(), TimeUnit.MILLISECONDS) } ?: default
    fun getStrings(key: String) = (values[key] as? List<*>).orEmpty().map { "$it" }
}
