/*
 * Runs after a Unity Ads show ends and reports the close to the mediation listener. It translates
 * Unity's completion state into the mediation state, then grants the reward only for a completed
 * show on a rewarded listener.
 */
package ir.tapsell.mediation.adapter.unityads

import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState
import ir.tapsell.mediation.ad.show.AdShowCompletionState
import ir.tapsell.mediation.adnetwork.adapter.AdapterAdStateListener

internal class UnityAdsShowClosedAction(
    private val listener: AdapterAdStateListener.ClosableAdStateListener,
    private val adManager: UnityAdsAdManager,
    private val state: UnityAdsShowCompletionState
) : () -> Unit {

    override fun invoke() {
        listener.onAdClosed(
            when (state) {
                UnityAdsShowCompletionState.COMPLETED -> AdShowCompletionState.COMPLETED
                UnityAdsShowCompletionState.SKIPPED -> AdShowCompletionState.SKIPPED
            }
        )
        // Reward follows onAdClosed, and skipped shows or non-rewarded listeners get no
        // onRewarded.
        if (state == UnityAdsShowCompletionState.COMPLETED)
            (listener as? AdapterAdStateListener.Rewarded)?.onRewarded()
    }
}
