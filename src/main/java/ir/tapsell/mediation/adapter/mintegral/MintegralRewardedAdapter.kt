package ir.tapsell.mediation.adapter.mintegral

import android.app.Activity
import android.content.Context
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeSDK
import com.mbridge.msdk.out.RewardVideoListener
import ir.tapsell.internal.uiExecutor
import ir.tapsell.mediation.ad.request.AdNetworkRequestListener
import ir.tapsell.mediation.ad.request.AdapterRequest
import ir.tapsell.mediation.ad.show.AdShowCompletionState
import ir.tapsell.mediation.adnetwork.AdNetwork
import ir.tapsell.mediation.adnetwork.AdOptions
import ir.tapsell.mediation.adnetwork.adapter.AdNotFoundException
import ir.tapsell.mediation.adnetwork.adapter.AdapterAdStateListener
import ir.tapsell.mediation.adnetwork.adapter.RewardedAdapter

internal class MintegralRewardedAdapter(
    val infoAdapter: MintegralAdapterInfo,
    val context: Context
) : RewardedAdapter() {

    /**
     * Keyed by mediation request id. showAd looks up this map only, so an id with no entry throws
     * AdNotFoundException.
     */
    val handlers = mutableMapOf<String, MBRewardVideoHandler>()

    override fun requestNewAd(request: AdapterRequest.Rewarded, activity: Activity?, listener: AdNetworkRequestListener) {
        val zoneInfo = infoAdapter.getZone(request.zoneId)

        zoneInfo?.let {
            // Each mediation request id gets its own task on the UI executor, all using the same
            // zone info.
            request.mediationRequestIds.forEach { id -> uiExecutor(RequestAdTask(activity, this, it, id, listener)) }
        } ?: run {
            // With no zone info nothing is scheduled, and every request id fails with the same
            // message.
            val message = infoAdapter.getMissingZoneMessage(request.zoneId)
            request.mediationRequestIds.forEach { id ->
                listener.onFailure(id, message, emptyList())
            }
        }
    }

    override fun showAd(id: String, rewarded: AdOptions.Rewarded?, activity: Activity, listener: AdapterAdStateListener.Rewarded) {
        handlers[id]?.let { handler ->
            uiExecutor(ShowAdTask(handler, listener, this))
        } ?: throw AdNotFoundException(AdNetwork.Name.Mintegral, type, id)
    }
}

internal class MintegralAdapter : AdNetwork(Name.Mintegral) {
    private val info = MintegralAdapterInfo()

    override fun preInitialize(context: Context) = register(context, null, MintegralRewardedAdapter(info, context))

    @Suppress("UNCHECKED_CAST")
    override fun initialize(config: Map<String, Any>) {
        info.zones = config["zones"] as Map<String, Map<String, String>>
        MBridgeSDK.init("${config["appId"]}", "${config["appKey"]}", context)
    }
}

internal class MintegralAdapterInfo {
    var zones = emptyMap<String, Map<String, String>>()
    fun getZone(zoneId: String) = zones[zoneId]
    fun getMissingZoneMessage(zoneId: String) = "Mintegral has no zone $zoneId"
}

internal class RequestAdTask(activity: Activity?, adapter: MintegralRewardedAdapter, zone: Map<String, String>, id: String, listener: AdNetworkRequestListener) : () -> Unit by {
    val handler = MBRewardVideoHandler(activity ?: adapter.context, zone["placementId"]!!, zone["unitId"]!!)
    handler.setRewardVideoListener(object : RewardVideoListener {
        override fun onVideoLoadSuccess() {
            adapter.handlers[id] = handler
            listener.onSuccess(id)
        }

        override fun onVideoLoadFail(message: String) = listener.onFailure(id, message, emptyList())
    })
    handler.load()
}

internal class ShowAdTask(handler: MBRewardVideoHandler, listener: AdapterAdStateListener.Rewarded, adapter: MintegralRewardedAdapter) : () -> Unit by {
    handler.setRewardVideoListener(object : RewardVideoListener {
        override fun onAdShow() = listener.onAdShow()
        override fun onShowFail(message: String) = listener.onAdFailed(message)
        override fun onAdClose(rewarded: Boolean) {
            listener.onAdClosed(if (rewarded) AdShowCompletionState.COMPLETED else AdShowCompletionState.SKIPPED)
            if (rewarded) listener.onRewarded()
        }
    })
    handler.show()
}
