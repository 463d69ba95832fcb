/*
 * Sets the contract an ad network adapter fulfils: a typed request method per format, show methods
 * for rewarded and banner ads, banner destruction, and the listeners an adapter uses to report
 * show, failure, close, reward and load.
 */
package ir.tapsell.mediation.adnetwork.adapter

import android.app.Activity
import ir.tapsell.mediation.ad.AdType
import ir.tapsell.mediation.ad.request.AdNetworkRequestListener
import ir.tapsell.mediation.ad.request.AdapterRequest
import ir.tapsell.mediation.ad.show.AdShowCompletionState
import ir.tapsell.mediation.ad.views.banner.BannerContainer
import ir.tapsell.mediation.adnetwork.AdNetwork
import ir.tapsell.mediation.adnetwork.AdOptions

/**
 * R ties each adapter to its request subclass, so RewardedAdapter accepts only
 * AdapterRequest.Rewarded.
 */
abstract class AdTypeAdapter<R : AdapterRequest>(val type: AdType) {
    abstract fun requestNewAd(request: R, activity: Activity?, listener: AdNetworkRequestListener)
}

abstract class RewardedAdapter : AdTypeAdapter<AdapterRequest.Rewarded>(AdType.REWARDED) {
    abstract fun showAd(id: String, rewarded: AdOptions.Rewarded?, activity: Activity, listener: AdapterAdStateListener.Rewarded)
}

abstract class BannerAdapter : AdTypeAdapter<AdapterRequest.Banner>(AdType.BANNER) {
    abstract fun showAd(id: String, container: BannerContainer, banner: AdOptions.Banner?, activity: Activity, listener: AdapterAdStateListener.Banner)
    abstract fun destroyBanner(id: String)
}

interface AdapterAdStateListener {
    fun onAdShow()
    fun onAdFailed(message: String)
    /**
     * Only rewarded listeners get a close callback; the banner listener gets onAdLoad instead.
     */
    interface ClosableAdStateListener : AdapterAdStateListener { fun onAdClosed(state: AdShowCompletionState) }
    interface Rewarded : ClosableAdStateListener { fun onRewarded() }
    interface Banner : AdapterAdStateListener { fun onAdLoad() }
}

enum class ErrorStage { SHOW, DESTROY }

/**
 * Gives, for example, "No BANNER ad x of UnityAds at DESTROY"; a null network reads as "any
 * network".
 */
internal class AdNotFoundException(network: AdNetwork.Name?, type: AdType, id: String, stage: ErrorStage = ErrorStage.SHOW) :
    Exception("No $type ad $id of ${network ?: "any network"} at $stage")
