// Stand-in for Unity Ads' banner, a plain blue view: loads once Unity Ads has a game id, is shown once attached.
package com.unity3d.services.banners

import android.app.Activity
import android.widget.FrameLayout
import com.unity3d.ads.UnityAds

class UnityBannerSize(val width: Int, val height: Int)

class BannerView(activity: Activity, placementId: String, size: UnityBannerSize) : FrameLayout(activity) {
    private lateinit var listener: IListener

    interface IListener {
        fun onBannerLoaded(bannerAdView: BannerView)
        fun onBannerShown(bannerAdView: BannerView)
        fun onBannerFailedToLoad(bannerAdView: BannerView, message: String)
    }

    fun setListener(listener: IListener) = setBackgroundColor(0xFF2060C0.toInt()).also { this.listener = listener }
    fun load() = if (UnityAds.gameId == null) listener.onBannerFailedToLoad(this, "No game id") else listener.onBannerLoaded(this)
    fun destroy() {}
    override fun onAttachedToWindow() = super.onAttachedToWindow().also { listener.onBannerShown(this) }
}
