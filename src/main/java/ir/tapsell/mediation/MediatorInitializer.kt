package ir.tapsell.mediation

import android.content.Context

import ir.tapsell.di.CoreComponent
import ir.tapsell.internal.TapsellInternals
import ir.tapsell.internal.init.ComponentDescriptor
import ir.tapsell.internal.init.ComponentNotAvailableException
import ir.tapsell.internal.init.TapsellComponentInitializer
import ir.tapsell.internal.log.Tlog
import ir.tapsell.mediation.di.MediatorComponent
import ir.tapsell.mediation.tasks.AdNetworksConfigRequestTask
import ir.tapsell.mediation.tasks.DefaultWaterfallsRequestTask
import ir.tapsell.mediation.tasks.ReportPosterTask
import ir.tapsell.sentry.di.SentryComponent
import ir.tapsell.utils.common.minutes
import ir.tapsell.utils.common.rx.justDo

import java.net.ProxySelector

internal class MediatorInitializer : TapsellComponentInitializer() {

    lateinit var mediatorComponent: MediatorGraph

    override fun getSubComponents(): List<ComponentDescriptor> = MediatorSubComponents.descriptors

    /**
     * Core and Sentry must already be registered. Otherwise this throws
     * ComponentNotAvailableException and Mediator is never registered.
     */
    override fun preInitialize(context: Context) {
        val coreComponent = TapsellInternals.getComponent(CoreComponent::class.java)
            ?: throw ComponentNotAvailableException("Core")
        val sentryComponent = TapsellInternals.getComponent(SentryComponent::class.java)
            ?: throw ComponentNotAvailableException("Sentry")
        ComponentRegistry.coreComponent = coreComponent
        ComponentRegistry.sentryComponent = sentryComponent
        mediatorComponent = MediatorGraph()
        val appManifest = mediatorComponent.appManifest()
        val appKey = readManifestValue(appManifest.metaData, "ir.tapsell.mediation.APPLICATION_KEY")
        val market = readManifestValue(appManifest.metaData, "ir.tapsell.mediation.APPLICATION_MARKET")
        val marketConfigurer = MarketConfigurer(market)

        // A missing or malformed key aborts initialization with TapsellManifestException. The key
        // must be hex in UUID 8-4-4-4-12 form, e.g. 123e4567-e89b-12d3-a456-426614174000.
        if (appKey == null) {
            Tlog.warn(
                "Tapsell",
                "Unable to find mediation app key in application manifest"
            )
            throw TapsellManifestException(
                "Unable to find mediation app key in application manifest"
            )
        } else if (appKey.isBlank() ||
            appKey.matches(Regex("^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}$")).not()
        ) {
            Tlog.warn(
                "Tapsell",
                "Invalid mediation app key provided in application manifest"
            )
            throw TapsellManifestException(
                "Invalid mediation app key provided in application manifest"
            )
        }
        // The market configurer runs only with a key that passed validation.
        marketConfigurer(appKey)

        // Adapters are added before the component is registered, so they are in place once
        // Mediator is visible.
        mediatorComponent.tapsellMoshi().enhance(MediatorMoshiAdapters.mediatorAdapter)

        TapsellInternals.registerComponent(
            "Mediator",
            MediatorComponent::class.java,
            mediatorComponent
        )
        TapsellInternals.registerPlatform("unity")
    }

    override fun postInitialize(context: Context) {

        // The config listener is attached either way. The selector is installed only when
        // proxyEnabled is true and at least one proxy exists. A failure is logged and startup
        // continues.
        mediatorComponent.proxyManager().apply {
            config.onConfigUpdate(onProxyConfigChangeListener)
            if (config.getBoolean("proxyEnabled", false) && proxies.isNotEmpty()) {
                try {
                    val previousDefault = ProxySelector.getDefault()
                    previousSelector = previousDefault
                    Tlog.trace(
                        "Proxy",
                        "Setting proxy selector.",
                        "HasDefault" to (previousDefault != null),
                        "Proxies" to proxies.toString()
                    )
                    // This replaces the process-wide default, so every connection that consults
                    // ProxySelector goes through this manager.
                    ProxySelector.setDefault(this)
                } catch (e: Exception) {
                    Tlog.error(
                        "Proxy",
                        "Error trying to set default proxy selector",
                        e
                    )
                }
            }
        }

        mediatorComponent.sentryDataProvider().apply {
            registry.registerDataProvider(this)
        }

        // Pending config is loaded before the ad networks config request is scheduled. That
        // request is scheduled on every start.
        ConfigLoaderHolder.loader.get().apply {
            if (pending.isNotEmpty()) {
                load(pending)
            }
            scheduler.scheduleTask(AdNetworksConfigRequestTask.task)
        }

        mediatorComponent.waterfallProvider().apply {
            // Default waterfalls are requested only when none are held.
            if (waterfalls.isEmpty()) {
                scheduler.scheduleTask(DefaultWaterfallsRequestTask.task)
            }
        }

        mediatorComponent.adStateHolder().apply {
            graph.mediatorComponent.adStateRelay.justDo { onAdStateChangedListener(it) }
        }

        ReportManagerHolder.manager.get().apply {
            // There are two independent triggers: the last report per interval (default 5
            // minutes), and emitEvery with a count of 100 by default.
            relay.throttleLast(config.getTime("mediationReportInterval", minutes(5L)))
                .justDo { onThrottledReportListener(it) }
            relay.emitEvery(config.getInteger("mediationReportBulkCount", 100))
                .justDo { onBulkReportListener(it) }
            graph.mediatorComponent.reportGroupRelay.justDo { onReportGroupedListener(it) }
            graph.mediatorComponent.reportFailureRelay.justDo { onReportFailureListener(it) }

            // Reports still pending from before get a poster task at startup.
            if (pending.isNotEmpty()) {
                scheduler.scheduleTask(ReportPosterTask.task)
            }
        }
    }
}
