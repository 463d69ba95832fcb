/*
 * Connects Unity Ads banners, rewarded ads and GDPR consent to the mediation layer. For banners,
 * BannerRequestTask builds and loads a BannerView on the UI executor, and its load callback stores
 * the view in UnityAdsBannerAdapter. showAd then attaches that stored view to a container, and
 * destroyBanner releases both the view and the container. For full-screen ads, UnityAdsLoadTask
 * records each loaded placement in UnityAdsAdManager.placements, and showAd takes it from there.
 * The listener's close is routed through UnityAdsShowClosedAction.
 */
package ir.tapsell.mediation.adapter.unityads

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import ir.tapsell.internal.uiExecutor
import ir.tapsell.mediation.ad.AdType
import ir.tapsell.mediation.ad.request.AdNetworkRequestListener
import ir.tapsell.mediation.ad.request.AdapterRequest
import ir.tapsell.mediation.ad.views.banner.BannerContainer
import ir.tapsell.mediation.adapter.unityads.gdpr.UnityAdsGdprManager
import ir.tapsell.mediation.adnetwork.AdNetwork
import ir.tapsell.mediation.adnetwork.AdOptions
import ir.tapsell.mediation.adnetwork.adapter.AdNotFoundException
import ir.tapsell.mediation.adnetwork.adapter.AdapterAdStateListener
import ir.tapsell.mediation.adnetwork.adapter.BannerAdapter
import ir.tapsell.mediation.adnetwork.adapter.ErrorStage
import ir.tapsell.mediation.graph
import ir.tapsell.mediation.utils.common.fetchOrCreate
import ir.tapsell.utils.common.rx.justDo
import java.util.concurrent.ConcurrentHashMap

class UnityAdsBannerAdapter : BannerAdapter() {

    /**
     * Holds a view only after its load callback fires, keyed by mediation request id, so any id in
     * this map is ready to show.
     */
    val bannerViews = mutableMapOf<String, BannerView>()
    val bannerContainers = mutableMapOf<String, BannerContainer>()
    /**
     * The load callback calls accept on the same keyed entry that showAd registers its justDo on,
     * so showAd reports onAdLoad through this shared entry.
     */
    val loadStates = mutableMapOf<String, Any>()
    val showStates = mutableMapOf<String, Any>()

    override fun destroyBanner(id: String) {
        // A missing view throws before the container step, so the container of an unknown id is
        // left in bannerContainers.
        bannerViews.remove(id)?.let { banner ->
            uiExecutor(BannerDestroyTask(banner))
        } ?: throw AdNotFoundException(AdNetwork.Name.UnityAds, AdType.BANNER, id, ErrorStage.DESTROY)

        // Detaches the whole container from its own parent; the view itself is released by
        // BannerDestroyTask above.
        bannerContainers.remove(id)?.let { container ->
            uiExecutor(BannerContainerRemoveTask(container))
        }
    }

    override fun requestNewAd(request: AdapterRequest.Banner, activity: Activity?, listener: AdNetworkRequestListener) {
        // Without an activity no BannerView can be built, so every requested id fails on its own
        // with the same message.
        activity?.let {
            // Each mediation request id gets a separate BannerView and load on the UI executor.
            request.mediationRequestIds.forEach { id ->
                uiExecutor(BannerRequestTask(it, request, this, id, listener))
            }
        } ?: request.mediationRequestIds.forEach { id ->
            listener.onFailure(id, "Activity instance is required for loading $type ads.", emptyList())
        }
    }

    override fun showAd(id: String, container: BannerContainer, banner: AdOptions.Banner?, activity: Activity, listener: AdapterAdStateListener.Banner) {
        // Showing before onBannerLoaded has stored the view throws AdNotFoundException.
        bannerViews[id]?.let { view ->
            loadStates.fetchOrCreate(id).justDo { listener.onAdLoad() }
            // Ties onAdShow to the onBannerShown callback through the shared showStates entry.
            showStates.fetchOrCreate(id).justDo { listener.onAdShow() }
            // Remembered so destroyBanner can later detach this container.
            bannerContainers[id] = container
            uiExecutor {
                // Keeps any existing width and height, otherwise uses MATCH_PARENT by
                // WRAP_CONTENT, centred. For example, a view with no params becomes full width and
                // wraps its content height.
                view.layoutParams =
                    FrameLayout.LayoutParams((view.layoutParams?.width ?: ViewGroup.LayoutParams.MATCH_PARENT), view.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
                container.addView(view)
            }
        } ?: throw AdNotFoundException(AdNetwork.Name.UnityAds, AdType.BANNER, id)
    }
}

class UnityAdsAdapter : AdNetwork(Name.UnityAds) {
    /**
     * Registers the GDPR manager and both ad adapters, which is the set of formats this network
     * serves.
     */
    override fun preInitialize(context: Context) = register(UnityAdsGdprManager(context), UnityAdsRewardedAdapter(), UnityAdsBannerAdapter())
    /**
     * The gameId config value is turned into a string by interpolation before it is passed to the
     * SDK.
     */
    override fun initialize(config: Map<String, Any>) = UnityAds.initialize(graph.coreComponent.context, "${config["gameId"]}", false)
}

class UnityAdsAdManager(private val type: AdType) {
    /**
     * Maps mediation request id to the placement id reported as loaded; UnityAdsLoadTask writes it
     * and showAd consumes it.
     */
    val placements = ConcurrentHashMap<String, String>()

    fun showAd(id: String, activity: Activity, listener: AdapterAdStateListener.ClosableAdStateListener) {
        // Removing the entry makes each load showable once, so a second showAd for the same id
        // throws.
        val placementId = placements.remove(id) ?: throw AdNotFoundException(AdNetwork.Name.UnityAds, type, id)
        uiExecutor {
            UnityAds.show(activity, placementId, object : IUnityAdsShowListener {
                override fun onUnityAdsShowStart(placementId: String) = listener.onAdShow()
                override fun onUnityAdsShowFailure(placementId: String, message: String) = listener.onAdFailed(message)
                // The close and reward handling is posted to the UI executor instead of running
                // inside the SDK callback.
                override fun onUnityAdsShowComplete(placementId: String, state: UnityAdsShowCompletionState) =
                    uiExecutor(UnityAdsShowClosedAction(listener, this@UnityAdsAdManager, state))
            })
        }
    }
}

/**
 * The constructor parameters are captured by the delegated lambda, so each instance is a
 * ready-to-run task for uiExecutor.
 */
internal class UnityAdsLoadTask(placementId: String, manager: UnityAdsAdManager, id: String, listener: AdNetworkRequestListener) : () -> Unit by {
    UnityAds.load(placementId, object : IUnityAdsLoadListener {
        override fun onUnityAdsAdLoaded(placementId: String) {
            // Stored before onSuccess so that a showAd triggered by success finds the placement.
            manager.placements[id] = placementId
            listener.onSuccess(id)
        }

        override fun onUnityAdsFailedToLoad(placementId: String, message: String) = listener.onFailure(id, message, emptyList())
    })
}

internal class BannerRequestTask(activity: Activity, request: AdapterRequest.Banner, adapter: UnityAdsBannerAdapter, id: String, listener: AdNetworkRequestListener) : () -> Unit by {
    /**
     * The zone id is used as the placement, and the request size is passed to Unity as width and
     * height.
     */
    val view = BannerView(activity, request.zoneId, UnityBannerSize(request.size.width, request.size.height))
    view.setListener(object : BannerView.IListener {
        override fun onBannerLoaded(bannerAdView: BannerView) {
            adapter.bannerViews[id] = view
            adapter.loadStates.fetchOrCreate(id).accept(Unit)
            listener.onSuccess(id)
        }

        override fun onBannerShown(bannerAdView: BannerView) = adapter.showStates.fetchOrCreate(id).accept(Unit)
        override fun onBannerFailedToLoad(bannerAdView: BannerView, message: String) = listener.onFailure(id, message, emptyList())
    })
    view.load()
}

internal class BannerDestroyTask(banner: BannerView) : () -> Unit by { banner.destroy() }
internal class BannerContainerRemoveTask(container: BannerContainer) : () -> Unit by { (container.parent as? ViewGroup)?.removeView(container) }
