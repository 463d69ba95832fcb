/*
 * Wires the mediation layer into the SDK and serves a Unity game's ad calls. preInitialize copies
 * the core and Sentry components into ComponentRegistry, builds MediatorGraph, checks the manifest
 * app key and registers the graph. Only after that can ComponentRegistry.mediatorComponent and the
 * holder Suppliers resolve, so postInitialize and every AdFlow call depend on it. postInitialize
 * installs the proxy selector, applies stored network configs, schedules config, waterfall and
 * report tasks and connects the relays. AdFlow walks a zone's waterfall through network adapters;
 * each ad state change passes through adStateRelay into AdStateHolder and on to ReportManager,
 * which groups and persists reports.
 */
package ir.tapsell.mediation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import com.unity3d.player.UnityPlayer
import ir.tapsell.di.CoreComponent
import ir.tapsell.di.TapsellConfig
import ir.tapsell.di.stored
import ir.tapsell.internal.TapsellInternals
import ir.tapsell.internal.init.ComponentDescriptor
import ir.tapsell.internal.init.ComponentNotAvailableException
import ir.tapsell.internal.init.TapsellComponentInitializer
import ir.tapsell.internal.log.Tlog
import ir.tapsell.internal.uiExecutor
import ir.tapsell.mediation.ad.AdType
import ir.tapsell.mediation.ad.request.AdNetworkRequestListener
import ir.tapsell.mediation.ad.request.AdapterRequest
import ir.tapsell.mediation.ad.show.AdShowCompletionState
import ir.tapsell.mediation.ad.views.banner.BannerContainer
import ir.tapsell.mediation.adnetwork.AdNetwork
import ir.tapsell.mediation.adnetwork.adapter.AdNotFoundException
import ir.tapsell.mediation.adnetwork.adapter.AdTypeAdapter
import ir.tapsell.mediation.adnetwork.adapter.AdapterAdStateListener
import ir.tapsell.mediation.adnetwork.adapter.BannerAdapter
import ir.tapsell.mediation.adnetwork.adapter.ErrorStage
import ir.tapsell.mediation.adnetwork.adapter.RewardedAdapter
import ir.tapsell.mediation.di.MediatorComponent
import ir.tapsell.mediation.tasks.AdNetworksConfigRequestTask
import ir.tapsell.mediation.tasks.DefaultWaterfallsRequestTask
import ir.tapsell.mediation.tasks.ReportPosterTask
import ir.tapsell.sentry.di.SentryComponent
import ir.tapsell.utils.common.minutes
import ir.tapsell.utils.common.rx.Relay
import ir.tapsell.utils.common.rx.justDo
import org.json.JSONObject

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.function.Supplier

/**
 * Two-phase initializer: preInitialize must succeed before postInitialize, because postInitialize
 * reads the lateinit mediatorComponent, which only preInitialize sets.
 */
internal class MediatorInitializer : TapsellComponentInitializer() {

    lateinit var mediatorComponent: MediatorGraph

    override fun getSubComponents(): List<ComponentDescriptor> = MediatorSubComponents.descriptors

    override fun preInitialize(context: Context) {
        val coreComponent = TapsellInternals.getComponent(CoreComponent::class.java)
            ?: throw ComponentNotAvailableException("Core")
        val sentryComponent = TapsellInternals.getComponent(SentryComponent::class.java)
            ?: throw ComponentNotAvailableException("Sentry")
        // The registry fields are set before MediatorGraph is built, because MediatorGraph's
        // initializer reads graph.coreComponent and the lateinit would throw if it were still
        // unset.
        ComponentRegistry.coreComponent = coreComponent
        ComponentRegistry.sentryComponent = sentryComponent
        mediatorComponent = MediatorGraph()
        val appManifest = mediatorComponent.appManifest()
        // Both values come from the application meta-data; a missing bundle or a missing key gives
        // null.
        val appKey = readManifestValue(appManifest.metaData, "ir.tapsell.mediation.APPLICATION_KEY")
        val market = readManifestValue(appManifest.metaData, "ir.tapsell.mediation.APPLICATION_MARKET")
        val marketConfigurer = MarketConfigurer(market)

        // A missing key and a malformed key both log and throw TapsellManifestException, which
        // stops preInitialize before the graph is registered. The key must be 8-4-4-4-12 groups of
        // hex digits, so a plain word fails.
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
        // Sets MediationApi.query, so every later server call carries this app key and the market
        // (empty when the market meta-data is absent).
        marketConfigurer(appKey)

        // Hands the Date adapter, which writes a Date as epoch milliseconds, to the core Moshi's
        // enhance.
        mediatorComponent.tapsellMoshi().enhance(MediatorMoshiAdapters.mediatorAdapter)

        // ComponentRegistry.mediatorComponent looks up this registration and casts it to
        // MediatorGraph.
        TapsellInternals.registerComponent(
            "Mediator",
            MediatorComponent::class.java,
            mediatorComponent
        )
        TapsellInternals.registerPlatform("unity")
    }

    override fun postInitialize(context: Context) {

        mediatorComponent.proxyManager().apply {
            // The listener is registered before the check below, so a later config change can
            // switch proxying on even when it starts disabled.
            config.onConfigUpdate(onProxyConfigChangeListener)
            // Installs this manager as the JVM-wide default selector only when proxying is enabled
            // and at least one proxy is configured. The old default is kept so that select can
            // fall back to it and the listener can restore it.
            if (config.getBoolean("proxyEnabled", false) && proxies.isNotEmpty()) {
                try {
                    previousSelector = ProxySelector.getDefault()
                    Tlog.trace(
                        "Proxy",
                        "Setting proxy selector.",
                        "HasDefault" to (previousSelector != null),
                        "Proxies" to proxies.toString()
                    )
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

        // Configs stored in an earlier session are applied right away to the networks already in
        // adNetworks. A fresh config request is scheduled on every start either way.
        ConfigLoaderHolder.loader.get().apply {
            if (pending.isNotEmpty()) {
                load(pending)
            }
            scheduler.scheduleTask(AdNetworksConfigRequestTask.task)
        }

        mediatorComponent.waterfallProvider().apply {
            // Default waterfalls are fetched only when none are stored, so a stored map with any
            // zone skips the request.
            if (waterfalls.isEmpty()) {
                scheduler.scheduleTask(DefaultWaterfallsRequestTask.task)
            }
        }

        mediatorComponent.adStateHolder().apply {
            // Every change on adStateRelay updates the ad table and is then forwarded to the
            // report relay.
            graph.mediatorComponent.adStateRelay.justDo { onAdStateChangedListener(it) }
        }

        ReportManagerHolder.manager.get().apply {
            // A config-timed stream (mediationReportInterval, default 5 minutes) and a count-based
            // stream (mediationReportBulkCount, default 100) both feed the same listener, which
            // emits whatever has collected since the last group.
            relay.throttleLast(config.getTime("mediationReportInterval", minutes(5L)))
                .justDo { onThrottledReportListener(it) }
            relay.emitEvery(config.getInteger("mediationReportBulkCount", 100))
                .justDo { onBulkReportListener(it) }
            graph.mediatorComponent.reportGroupRelay.justDo { onReportGroupedListener(it) }
            graph.mediatorComponent.reportFailureRelay.justDo { onReportFailureListener(it) }

            // Reports persisted but not yet posted get a post scheduled at startup.
            if (pending.isNotEmpty()) {
                scheduler.scheduleTask(ReportPosterTask.task)
            }
        }
    }
}

/**
 * coreComponent and sentryComponent are lateinit and valid only after preInitialize.
 * mediatorComponent is looked up on every access, so it can be used only once the graph is
 * registered.
 */
internal object ComponentRegistry {
    lateinit var coreComponent: CoreComponent
    lateinit var sentryComponent: SentryComponent
    val mediatorComponent get() = TapsellInternals.getComponent(MediatorComponent::class.java) as MediatorGraph
}

internal val graph = ComponentRegistry
internal fun readManifestValue(bundle: Bundle?, key: String) = bundle?.getString(key)
class TapsellManifestException(message: String) : Exception(message)

internal class MarketConfigurer(private val market: String?) {
    // For a key K and a null market, the query becomes appKey=K&market=.
    operator fun invoke(appKey: String) = run { MediationApi.query = "appKey=$appKey&market=${market.orEmpty()}" }
}

internal object MediatorMoshiAdapters {
    /**
     * Moshi finds these methods by their annotations: a Date is written as its epoch-millisecond
     * Long and read back from one.
     */
    val mediatorAdapter = object {
        @ToJson fun toJson(date: Date) = date.time
        @FromJson fun fromJson(time: Long) = Date(time)
    }
}

internal object MediatorSubComponents {
    /**
     * Lists the UnityAds adapter as the one sub-component, named by its class path.
     */
    val descriptors = listOf(ComponentDescriptor("UnityAds", "ir.tapsell.mediation.adapter.unityads.UnityAdsAdapter"))
}

internal object MediationApi {
    var query = ""

    fun call(path: String, body: String? = null): String {
        // Builds serverUrl/path?query&platforms=..., where query is the app-key string from
        // MarketConfigurer and platforms joins every registered platform with commas, for example
        // unity.
        val connection = URL("${graph.mediatorComponent.serverUrl}/$path?$query&platforms=${TapsellInternals.platforms.joinToString(",")}").openConnection()
        // With no body the request stays a plain read. A non-null body turns on output and writes
        // the UTF-8 bytes, which makes an HTTP connection send a POST.
        if (body != null) connection.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        // Returns the whole response body as text.
        return connection.inputStream.reader().readText()
    }
}

/**
 * Holds the mediator's single-instance state: the ad-state holder, config loader, report manager,
 * network table and relays. proxyManager, sentryDataProvider and waterfallProvider build a new
 * object on every call instead.
 */
internal class MediatorGraph : MediatorComponent {
    private val core = graph.coreComponent
    /**
     * Calling appManifest during construction works because core is set on the line above and
     * appManifest uses only core.
     */
    val serverUrl = readManifestValue(appManifest().metaData, "ir.tapsell.mediation.SERVER_URL")
    private val adStateHolder = AdStateHolder()
    val configLoader = ConfigLoader()
    val reportManager = ReportManager()
    val adNetworks = ConcurrentHashMap<AdNetwork.Name, AdNetwork>()
    val adStateRelay = Relay<AdStateChange>()
    val reportGroupRelay = Relay<List<AdStateChange>>()
    val reportFailureRelay = Relay<List<AdStateChange>>()
    /**
     * ApplicationInfo with meta-data; every manifest key here is read from this bundle.
     */
    fun appManifest() = core.context.packageManager.getApplicationInfo(core.context.packageName, android.content.pm.PackageManager.GET_META_DATA)
    fun tapsellMoshi() = core.moshi
    fun proxyManager() = ProxyManager(core.config)
    fun sentryDataProvider() = MediatorSentryDataProvider(graph.sentryComponent, this)
    fun waterfallProvider() = WaterfallProvider()
    fun adStateHolder() = adStateHolder
}

internal class MediatorSentryDataProvider(val registry: SentryComponent, private val mediator: MediatorGraph) : () -> Map<String, Any> {
    /**
     * Reports the registered network names and how many ads are currently held as available.
     */
    override fun invoke() = mapOf("AdNetworks" to mediator.adNetworks.keys, "LoadedAds" to mediator.adStateHolder().ads.size)
}

/**
 * ProxySelector that sends all traffic through the configured HTTP proxies and otherwise defers to
 * the selector it replaced.
 */
internal class ProxyManager(val config: TapsellConfig) : ProxySelector() {
    var previousSelector: ProxySelector? = null
    /**
     * Parsed again on every access from host:port entries, split at the last colon;
     * proxy.local:8080 becomes an unresolved HTTP proxy to proxy.local on port 8080. A non-numeric
     * port throws NumberFormatException.
     */
    val proxies get() = config.getStrings("proxies").map {
        Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()))
    }

    /**
     * Keeps the default selector in step with config: it installs itself when proxying turns on,
     * remembering the current default, and restores that one when proxying turns off. The identity
     * checks make an update with no change do nothing.
     */
    val onProxyConfigChangeListener = {
        val enabled = config.getBoolean("proxyEnabled", false) && proxies.isNotEmpty()
        if (enabled && getDefault() !== this) {
            previousSelector = getDefault()
            setDefault(this)
        } else if (!enabled && getDefault() === this) setDefault(previousSelector)
    }

    /**
     * With proxies configured, every URI gets the full list. With none, the previous selector
     * decides, or a direct connection is used if there was no previous selector.
     */
    override fun select(uri: URI) = proxies.ifEmpty { previousSelector?.select(uri) ?: listOf(Proxy.NO_PROXY) }
    override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {
        // Failures are passed on only when this selector deferred to the previous one.
        if (proxies.isEmpty()) previousSelector?.connectFailed(uri, address, e)
    }
}

internal object ConfigLoaderHolder {
    /**
     * Resolves the loader through the registered graph on each get, so it works only after
     * preInitialize.
     */
    val loader = Supplier { graph.mediatorComponent.configLoader }
}

internal class ConfigLoader {
    val scheduler = graph.coreComponent.scheduler
    /**
     * Persisted under pendingConfig and keyed by network name, so configs survive restarts until
     * they are loaded.
     */
    var pending: Map<String, Map<String, Any>> by graph.coreComponent.stored("pendingConfig", emptyMap())
    private val loaded = mutableSetOf<AdNetwork.Name>()

    fun load(configs: Map<String, Map<String, Any>>) = graph.mediatorComponent.adNetworks.values.forEach {
        // Each network is initialized at most once per loader, because loaded.add returns false
        // for a name seen before. Networks with no entry in the map are left alone and can be
        // initialized by a later load.
        configs[it.name.name]?.takeIf { _ -> loaded.add(it.name) }?.let(it::initialize)
    }
}

internal class WaterfallLine(val network: String, val zoneId: String)

internal class WaterfallProvider {
    val scheduler = graph.coreComponent.scheduler
    /**
     * Maps zone id to ordered waterfall lines, persisted through the stored delegate under
     * waterfalls.
     */
    var waterfalls: Map<String, List<WaterfallLine>> by graph.coreComponent.stored("waterfalls", emptyMap())
}

/**
 * Snapshot of one ad in one state; copies with a new state and time are what flow through the
 * relays and report lists. time defaults to the moment of construction.
 */
internal data class AdStateChange(val adId: String, val network: AdNetwork.Name, val type: AdType, val zoneId: String, val state: String, val time: Date = Date())

internal class AdStateHolder {
    val ads = ConcurrentHashMap<String, AdStateChange>()

    /**
     * Available adds or replaces the ad by id, and Closed, Failed and Destroyed drop it; other
     * states such as Shown leave the table as it is. Every change is then forwarded to the report
     * relay, whatever its state.
     */
    val onAdStateChangedListener = { it: AdStateChange ->
        when (it.state) {
            "Available" -> ads[it.adId] = it
            "Closed", "Failed", "Destroyed" -> ads.remove(it.adId)
        }
        ReportManagerHolder.manager.get().relay.accept(it)
    }
}

internal object ReportManagerHolder {
    val manager = Supplier { graph.mediatorComponent.reportManager }
}

internal class ReportManager {
    val relay = Relay<AdStateChange>()
    val config = graph.coreComponent.config
    val scheduler = graph.coreComponent.scheduler
    var pending: List<AdStateChange> by graph.coreComponent.stored("pendingReports", emptyList())
    /**
     * Changes collected since the last group, guarded by the manager's lock.
     */
    private val sinceLastGroup = mutableListOf<AdStateChange>()

    init {
        // Registered in init, so collection starts as soon as the manager exists, before
        // postInitialize connects the grouping streams.
        relay.justDo { synchronized(this) { sinceLastGroup += it } }
    }

    val onThrottledReportListener = { _: AdStateChange ->
        synchronized(this) { sinceLastGroup.toList().also { sinceLastGroup.clear() } }.takeIf { it.isNotEmpty() }?.let(graph.mediatorComponent.reportGroupRelay::accept)
    }
    val onBulkReportListener = onThrottledReportListener
    /**
     * Each group is appended to the persisted pending list, and a post is scheduled.
     */
    val onReportGroupedListener = { reports: List<AdStateChange> ->
        synchronized(this) { pending += reports }
        scheduler.scheduleTask(ReportPosterTask.task)
    }
    /**
     * Failed groups go back into pending without a new post being scheduled.
     */
    val onReportFailureListener = { reports: List<AdStateChange> -> synchronized(this) { pending += reports } }
}

internal object AdFlow {
    /**
     * Walks the zone's waterfall in order and stops at the first line that loads at least one ad;
     * the calling thread blocks until the adapter has answered once for every id. Each failure on
     * a line, thrown or reported, replaces the message, so the game gets only the last one. An
     * unknown zone sends No waterfall for zone.
     */
    fun request(type: AdType, zoneId: String, requestId: String, count: Int = 1, bannerSize: Int = 0) {
        var failure = "No waterfall for zone $zoneId"
        for (line in graph.mediatorComponent.waterfallProvider().waterfalls[zoneId].orEmpty()) try {
            // valueOf throws for a name outside the enum; the catch below records it, and the loop
            // moves on to the next line.
            val network = AdNetwork.Name.valueOf(line.network)
            @Suppress("UNCHECKED_CAST")
            val adapter = adapterOf(network, type) as AdTypeAdapter<AdapterRequest>? ?: error("$network has no $type adapter")
            // One fresh random id per requested ad; loaded ads keep these ids as their adId.
            val ids = List(count) { "${UUID.randomUUID()}" }
            val loaded = ConcurrentLinkedQueue<String>()
            // onSuccess and onFailure both count down, so await returns once every one of the
            // count ids has an answer.
            val answers = CountDownLatch(count)
            // Only REWARDED builds a rewarded request. Interstitial, native and banner all use the
            // banner form, with bannerSize 0 unless it is given.
            val request = if (type == AdType.REWARDED) AdapterRequest.Rewarded(line.zoneId, ids) else AdapterRequest.Banner(line.zoneId, ids, bannerSize)
            adapter.requestNewAd(request, UnityPlayer.currentActivity, object : AdNetworkRequestListener {
                override fun onSuccess(id: String) {
                    loaded += id
                    answers.countDown()
                }

                override fun onFailure(id: String, message: String, errors: List<String>) {
                    failure = message
                    answers.countDown()
                }
            })
            answers.await()
            // A partial success counts: with count 3 and 2 loads, both loaded ids are reported
            // Available with the request id, and the waterfall stops. The change records the
            // game's zone id, not the line's.
            if (loaded.isNotEmpty()) return loaded.forEach {
                GameAdListener(AdStateChange(it, network, type, zoneId, "")).emit("Available", "requestId" to requestId)
            }
        } catch (e: Exception) {
            failure = "${e.message}"
        }
        sendToGame("OnAdRequestFailed", "requestId" to requestId, "message" to failure)
    }

    /**
     * Looks up the held ad and shows it through the network's adapter for this type. For a banner,
     * a container is first added to the activity on the UI thread, with position used as the
     * layout gravity. An adapter of any other kind matches no branch, and nothing is shown.
     */
    fun show(id: String, type: AdType, position: Int = 0) = answer(id, type, ErrorStage.SHOW) { ad, activity, listener ->
        when (val adapter = adapterOf(ad.network, type)) {
            is RewardedAdapter -> adapter.showAd(id, null, activity, listener)
            is BannerAdapter -> BannerContainer(activity).let {
                uiExecutor { activity.addContentView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, position)) }
                adapter.showAd(id, it, null, activity, listener)
            }
        }
    }

    fun destroy(id: String, type: AdType) = answer(id, type, ErrorStage.DESTROY) { ad, _, listener ->
        (adapterOf(ad.network, type) as BannerAdapter).destroyBanner(id)
        // Emitting Destroyed removes the ad from the table and sends OnAdDestroyed to the game.
        listener.emit("Destroyed")
    }

    /**
     * First adapter of the matching type from the registered network; null when the network is not
     * registered or has no such adapter.
     */
    private fun adapterOf(network: AdNetwork.Name, type: AdType) = graph.mediatorComponent.adNetworks[network]?.adapters?.firstOrNull { it.type == type }

    /**
     * An unknown id fails with AdNotFoundException for the given stage. Any exception, including
     * one from a null current activity, is sent to the game as OnAdFailed with its message.
     */
    private fun answer(id: String, type: AdType, stage: ErrorStage, action: (AdStateChange, Activity, GameAdListener) -> Unit) = try {
        val ad = graph.mediatorComponent.adStateHolder().ads[id] ?: throw AdNotFoundException(null, type, id, stage)
        action(ad, UnityPlayer.currentActivity!!, GameAdListener(ad))
    } catch (e: Exception) {
        sendToGame("OnAdFailed", "adId" to id, "message" to "${e.message}")
    }
}

/**
 * Turns each adapter callback into one state change, built on the held ad.
 */
internal class GameAdListener(private val ad: AdStateChange) : AdapterAdStateListener.Rewarded, AdapterAdStateListener.Banner {
    override fun onAdLoad() = emit("Loaded")
    override fun onAdShow() = emit("Shown")
    override fun onAdClosed(state: AdShowCompletionState) = emit("Closed", "state" to "$state")
    override fun onRewarded() = emit("Rewarded")
    override fun onAdFailed(message: String) = emit("Failed", "message" to message)

    fun emit(state: String, vararg extra: Pair<String, String>) {
        graph.mediatorComponent.adStateRelay.accept(ad.copy(state = state, time = Date()))
        // The ad is copied with the new state and the current time. For emit("Closed", "state" to
        // "X"), the game gets method OnAdClosed with JSON holding adId and state.
        sendToGame("OnAd$state", "adId" to ad.adId, *extra)
    }
}

internal fun sendToGame(method: String, vararg values: Pair<String, String>) =
    UnityPlayer.UnitySendMessage("TapsellMediation", method, JSONObject(mapOf(*values)).toString())

/**
 * Each task binds its arguments to one AdFlow call and is a () -> Unit, so it can be passed
 * straight to an executor.
 */
internal class RequestRewardedAdTask(zoneId: String, requestId: String) : () -> Unit by { AdFlow.request(AdType.REWARDED, zoneId, requestId) }
internal class RequestInterstitialAdTask(zoneId: String, requestId: String) : () -> Unit by { AdFlow.request(AdType.INTERSTITIAL, zoneId, requestId) }
internal class RequestBannerAdTask(zoneId: String, size: Int, requestId: String) : () -> Unit by { AdFlow.request(AdType.BANNER, zoneId, requestId, 1, size) }
internal class RequestNativeAdTask(zoneId: String, requestId: String) : () -> Unit by { AdFlow.request(AdType.NATIVE, zoneId, requestId) }
/**
 * Only this task passes a count; every other request asks for one ad.
 */
internal class RequestMultipleNativeAdsTask(zoneId: String, count: Int, requestId: String) : () -> Unit by { AdFlow.request(AdType.NATIVE, zoneId, requestId, count) }
internal class ShowRewardedAdTask(unitId: String) : () -> Unit by { AdFlow.show(unitId, AdType.REWARDED) }
internal class ShowInterstitialAdTask(unitId: String) : () -> Unit by { AdFlow.show(unitId, AdType.INTERSTITIAL) }
internal class ShowBannerAdTask(position: Int, unitId: String) : () -> Unit by { AdFlow.show(unitId, AdType.BANNER, position) }
internal class ShowNativeAdTask(unitId: String) : () -> Unit by { AdFlow.show(unitId, AdType.NATIVE) }
internal class DestroyBannerAdTask(unitId: String) : () -> Unit by { AdFlow.destroy(unitId, AdType.BANNER) }
internal class DestroyNativeAdTask(unitId: String) : () -> Unit by { AdFlow.destroy(unitId, AdType.NATIVE) }
internal class SetUserConsentTask(consent: Boolean) : () -> Unit by {
    /**
     * Consent goes to every registered network's GDPR manager, together with the current Unity
     * activity.
     */
    graph.mediatorComponent.adNetworks.values.forEach { it.gdprManager.setUserConsent(UnityPlayer.currentActivity, consent) }
}
