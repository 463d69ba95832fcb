package ir.tapsell.mediation.adapter.unityads

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.unity3d.services.banners.BannerView
import ir.tapsell.internal.uiExecutor
import ir.tapsell.mediation.ad.AdType
import ir.tapsell.mediation.ad.request.AdNetworkRequestListener
import ir.tapsell.mediation.ad.request.AdapterRequest
import ir.tapsell.mediation.ad.views.banner.BannerContainer
import ir.tapsell.mediation.adnetwork.AdNetwork
import ir.tapsell.mediation.adnetwork.AdOptions
import ir.tapsell.mediation.adnetwork.adapter.AdNotFoundException
import ir.tapsell.mediation.adnetwork.adapter.AdapterAdStateListener
import ir.tapsell.mediation.adnetwork.adapter.BannerAdapter
import ir.tapsell.mediation.adnetwork.adapter.ErrorStage
import ir.tapsell.mediation.utils.common.fetchOrCreate
import ir.tapsell.utils.common.rx.justDo

class UnityAdsBannerAdapter : BannerAdapter() {

    val bannerViews = mutableMapOf<String, BannerView>()
    val bannerContainers = mutableMapOf<String, BannerContainer>()
    val loadStates = mutableMapOf<String, Any>()
    val showStates = mutableMapOf<String, Any>()

    /**
     * An unknown id throws here, before the container entry is touched.
     */
    override fun destroyBanner(id: String) {
        bannerViews[id]?.let { banner ->
            uiExecutor(BannerDestroyTask(banner))
        } ?: throw AdNotFoundException(AdNetwork.Name.UnityAds, AdType.BANNER, id, ErrorStage.DESTROY)

        // The container entry is removed only if showAd stored one, so a banner that was never
        // shown detaches nothing.
        bannerContainers.remove(id)?.let { container ->
            uiExecutor(BannerContainerRemoveTask(container))
        }
    }

    override fun requestNewAd(request: AdapterRequest.Banner, activity: Activity?, listener: AdNetworkRequestListener) {
        // Without an activity nothing is scheduled, and every request id fails at once.
        activity?.let {
            request.mediationRequestIds.forEach { id ->
                uiExecutor(BannerRequestTask(it, request, this, id, listener))
            }
        } ?: request.mediationRequestIds.forEach { id ->
            listener.onFailure(id, "Activity instance is required for loading $type ads.", emptyList())
        }
    }

    override fun showAd(id: String, container: BannerContainer, banner: AdOptions.Banner?, activity: Activity, listener: AdapterAdStateListener.Banner) {
        bannerViews[id]?.let { view ->
            loadStates.fetchOrCreate(id).justDo { listener.onAdLoad() }
            showStates.fetchOrCreate(id).justDo { listener.onAdShow() }
            // Recorded so that destroyBanner can detach the view from this container later.
            bannerContainers[id] = container
            uiExecutor {
                // Keeps any width and height already set on the view. Otherwise it uses
                // MATCH_PARENT width and WRAP_CONTENT height, centred.
                view.layoutParams =
                    FrameLayout.LayoutParams((view.layoutParams?.width ?: ViewGroup.LayoutParams.MATCH_PARENT), view.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
                container.addView(view)
            }
        } ?: throw AdNotFoundException(AdNetwork.Name.UnityAds, AdType.BANNER, id)
    }
}
