package ir.tapsell.mediation.adapter.mintegral

import android.app.Activity
import android.content.Context
import com.mbridge.msdk.out.MBRewardVideoHandler
import ir.tapsell.internal.uiExecutor
import ir.tapsell.mediation.ad.request.AdNetworkRequestListener
import ir.tapsell.mediation.ad.request.AdapterRequest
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
