// Stand-in for the Mintegral SDK (an ad service): loads once initialized with an app id; a show starts and closes rewarded.
package com.mbridge.msdk.out

import android.content.Context

object MBridgeSDK {
    var appId: String? = null
    fun init(appId: String, appKey: String, context: Context) = run { this.appId = appId }
}

interface RewardVideoListener {
    fun onVideoLoadSuccess() {}
    fun onVideoLoadFail(message: String) {}
    fun onAdShow() {}
    fun onShowFail(message: String) {}
    fun onAdClose(rewarded: Boolean) {}
}

class MBRewardVideoHandler(context: Context, placementId: String, unitId: String) {
    private lateinit var listener: RewardVideoListener
    fun setRewardVideoListener(listener: RewardVideoListener) = run { this.listener = listener }
    fun load() = if (MBridgeSDK.appId == null) listener.onVideoLoadFail("No app id") else listener.onVideoLoadSuccess()

    fun show() {
        listener.onAdShow()
        listener.onAdClose(true)
    }
}
