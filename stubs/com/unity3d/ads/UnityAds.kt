// Stand-in for the Unity Ads SDK: loads once initialized with a game id; a show starts and completes.
package com.unity3d.ads

import android.app.Activity
import android.content.Context

object UnityAds {
    enum class UnityAdsShowCompletionState { COMPLETED, SKIPPED }

    var gameId: String? = null

    fun initialize(context: Context, gameId: String, testMode: Boolean) = run { this.gameId = gameId }

    fun load(placementId: String, listener: IUnityAdsLoadListener) =
        if (gameId == null) listener.onUnityAdsFailedToLoad(placementId, "No game id") else listener.onUnityAdsAdLoaded(placementId)

    /**
     * Calls start and then COMPLETED at once on the caller's thread, while the real SDK shows an
     * ad and reports completion, possibly SKIPPED, later.
     */
    fun show(activity: Activity, placementId: String, listener: IUnityAdsShowListener) {
        listener.onUnityAdsShowStart(placementId)
        listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED)
    }
}

interface IUnityAdsLoadListener {
    fun onUnityAdsAdLoaded(placementId: String)
    fun onUnityAdsFailedToLoad(placementId: String, message: String)
}

interface IUnityAdsShowListener {
    fun onUnityAdsShowStart(placementId: String)
    fun onUnityAdsShowFailure(placementId: String, message: String)
    fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState)
}
