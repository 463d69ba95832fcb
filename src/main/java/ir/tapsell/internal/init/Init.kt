/*
 * Defines the startup contract and the content provider that triggers it. The provider's onCreate
 * passes the Core, Sentry and Mediator descriptors in that order, so Core is registered before the
 * other two preInitialize.
 */
package ir.tapsell.internal.init

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import ir.tapsell.internal.TapsellInternals

abstract class TapsellComponentInitializer {
    abstract fun preInitialize(context: Context)
    open fun postInitialize(context: Context) {}
    open fun getSubComponents() = emptyList<ComponentDescriptor>()
}

class ComponentDescriptor(val name: String, val initializerClass: String)

class ComponentNotAvailableException(name: String) : Exception("$name is not available")

class TapsellInitProvider : ContentProvider() {
    /**
     * Android creates content providers before Application.onCreate, so startup needs no call from
     * the app.
     */
    override fun onCreate() = true.also {
        TapsellInternals.initialize(context!!, listOf(
            ComponentDescriptor("Core", "ir.tapsell.di.CoreInitializer"),
            ComponentDescriptor("Sentry", "ir.tapsell.sentry.di.SentryInitializer"),
            ComponentDescriptor("Mediator", "ir.tapsell.mediation.MediatorInitializer")
        ))
    }

    /**
     * The provider serves no data: query, getType and insert give null, and delete and update
     * report zero rows.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}
