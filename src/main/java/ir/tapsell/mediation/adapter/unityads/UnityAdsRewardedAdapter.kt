/*
 * Serves Unity Ads rewarded ads by handing load and show to a shared UnityAdsAdManager. Each load
 * is queued on the UI executor once per mediation request id, and showing later consumes the
 * placement that the load stored for that id.
 */
package ir.tapsell.mediation.adapter.unityads

import android.app.Activity
import ir.tapsell.internal.uiExecutor
import ir.tapsell.mediation.ad.AdType
import ir.tapsell.mediation.ad.request.AdNetworkRequestListener
import ir.tapsell.mediation.ad.request.AdapterRequest
import ir.tapsell.mediation.adnetwork.AdOptions
import ir.tapsell.mediation.adnetwork.adapter.AdapterAdStateListener
import ir.tapsell.mediation.adnetwork.adapter.RewardedAdapter

class UnityAdsRewardedAdapter : RewardedAdapter() {

    /**
     * Shared by load and show; the placements it stores link a request id to its loaded ad.
     */
    val delegate = UnityAdsAdManager(AdType.REWARDED)

    override fun requestNewAd(request: AdapterRequest.Rewarded, activity: Activity?, listener: AdNetworkRequestListener) {
        request.mediationRequestIds.forEach { mediationRequestId ->
            uiExecutor(UnityAdsLoadTask(request.zoneId, delegate, mediationRequestId, listener))
        }
    }

    override fun showAd(id: String, rewarded: AdOptions.Rewarded?, activity: Activity, listener: AdapterAdStateListener.Rewarded) {
        // Rewarded options are not used; the listener is passed as a closable listener, so
        // UnityAdsShowClosedAction can grant the reward.
        delegate.showAd(id, activity, listener)
    }
}
