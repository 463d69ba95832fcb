package ir.tapsell.mediation

import android.app.Activity
import android.widget.FrameLayout
import com.unity3d.player.UnityPlayer
import ir.tapsell.internal.log.Tlog
import ir.tapsell.internal.uiExecutor
import ir.tapsell.mediation.ad.AdType
import ir.tapsell.mediation.ad.request.AdNetworkRequestListener
import ir.tapsell.mediation.ad.request.AdapterRequest
import ir.tapsell.mediation.ad.show.AdShowCompletionState
import ir.tapsell.mediation.ad.views.banner.BannerContainer
import ir.tapsell.mediation.adnetwork.AdNetwork
import ir.tapsell.mediation.adnetwork.adapter.AdNotFoundException
import ir.tapsell.mediation.adnetwork.adapter.AdTypeAdapter
import ir.tapsell.mediation.adnetwork.adapter.AdapterAdStateListener
import ir.tapsell.mediation.adnetwork.adapter.BannerAdapter
import ir.tapsell.mediation.adnetwork.adapter.ErrorStage
import ir.tapsell.mediation.adnetwork.adapter.RewardedAdapter
import org.json.JSONObject
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal object AdFlow {
    fun request(type: AdType, zoneId: String, requestId: String, count: Int = 1, bannerSize: Int = 0) {
        var failure = "No waterfall for zone $zoneId"
        for (line in graph.mediatorComponent.waterfallProvider().waterfalls[zoneId].orEmpty()) try {
            val network = AdNetwork.Name.valueOf(line.network)
            @Suppress("UNCHECKED_CAST")
            val adapter = adapterOf(network, type) as AdTypeAdapter<AdapterRequest>? ?: error("$network has no $type adapter")
            val ids = List(count) { "${UUID.randomUUID()}" }
            val loaded = ConcurrentLinkedQueue<String>()
            val answers = CountDownLatch(count)
            val request = if (type == AdType.REWARDED) AdapterRequest.Rewarded(line.zoneId, ids) else AdapterRequest.Banner(line.zoneId, ids, bannerSize)
            adapter.requestNewAd(request, UnityPlayer.currentActivity, object : AdNetworkRequestListener {
                override fun onSuccess(id: String) {
                    loaded += id
                    answers.countDown()
                }

                override fun onFailure(id: String, message: String, errors: List<String>) {
                    failure = message
                    answers.countDown()
                }
            })
            answers.await(30, TimeUnit.SECONDS)
            if (loaded.isNotEmpty()) return loaded.forEach {
                GameAdListener(AdStateChange(it, network, type, zoneId, "")).emit("Available", "requestId" to requestId)
            }
        } catch (e: Exception) {
            failure = "${e.message}"
        }
        sendToGame("OnAdRequestFailed", "requestId" to requestId, "message" to failure)
    }

    fun show(id: String, type: AdType, position: Int = 0) = answer(id, type, ErrorStage.SHOW) { ad, activity, listener ->
        when (val adapter = adapterOf(ad.network, type)) {
            is RewardedAdapter -> adapter.showAd(id, null, activity, listener)
            is BannerAdapter -> BannerContainer(activity).let {
                uiExecutor { activity.addContentView(it, FrameLayout.LayoutParams(-1, -2, position)) }
                adapter.showAd(id, it, null, activity, listener)
            }
        }
    }

    fun destroy(id: String, type: AdType) = answer(id, type, ErrorStage.DESTROY) { ad, _, listener ->
        (adapterOf(ad.network, type) as BannerAdapter).destroyBanner(id)
        listener.emit("Destroyed")
    }

    private fun adapterOf(network: AdNetwork.Name, type: AdType) = graph.mediatorComponent.adNetworks[network]?.adapters?.firstOrNull { it.type == type }

    private fun answer(id: String, type: AdType, stage: ErrorStage, action: (AdStateChange, Activity, GameAdListener) -> Unit) = try {
        val ad = graph.mediatorComponent.adStateHolder().ads[id] ?: throw AdNotFoundException(null, type, id, stage)
        action(ad, UnityPlayer.currentActivity!!, GameAdListener(ad))
    } catch (e: Exception) {
        Tlog.error("Mediator", "Ad $id failed", e)
        sendToGame("OnAdFailed", "adId" to id, "message" to "${e.message}")
    }
}

internal class GameAdListener(private val ad: AdStateChange) : AdapterAdStateListener.Rewarded, AdapterAdStateListener.Banner {
    override fun onAdLoad() = emit("Loaded")
    override fun onAdShow() = emit("Shown")
    override fun onAdClosed(state: AdShowCompletionState) = emit("Closed", "state" to "$state")
    override fun onRewarded() = emit("Rewarded")
    override fun onAdFailed(message: String) = emit("Failed", "message" to message)

    fun emit(state: String, vararg extra: Pair<String, String>) {
        graph.mediatorComponent.adStateRelay.accept(ad.copy(state = state, time = Date()))
        sendToGame("OnAd$state", "adId" to ad.adId, *extra)
    }
}

internal fun sendToGame(method: String, vararg values: Pair<String, String>) =
    UnityPlayer.UnitySendMessage("TapsellMediation", method, JSONObject(mapOf(*values)).toString())

internal class RequestRewardedAdTask(zoneId: String, requestId: String) : () -> Unit by { AdFlow.request(AdType.REWARDED, zoneId, requestId) }
internal class RequestInterstitialAdTask(zoneId: String, requestId: String) : () -> Unit by { AdFlow.request(AdType.INTERSTITIAL, zoneId, requestId) }
internal class RequestBannerAdTask(zoneId: String, size: Int, requestId: String) : () -> Unit by { AdFlow.request(AdType.BANNER, zoneId, requestId, 1, size) }
internal class RequestNativeAdTask(zoneId: String, requestId: String) : () -> Unit by { AdFlow.request(AdType.NATIVE, zoneId, requestId) }
internal class RequestMultipleNativeAdsTask(zoneId: String, count: Int, requestId: String) : () -> Unit by { AdFlow.request(AdType.NATIVE, zoneId, requestId, count) }
internal class ShowRewardedAdTask(unitId: String) : () -> Unit by { AdFlow.show(unitId, AdType.REWARDED) }
internal class ShowInterstitialAdTask(unitId: String) : () -> Unit by { AdFlow.show(unitId, AdType.INTERSTITIAL) }
internal class ShowBannerAdTask(position: Int, unitId: String) : () -> Unit by { AdFlow.show(unitId, AdType.BANNER, position) }
internal class ShowNativeAdTask(unitId: String) : () -> Unit by { AdFlow.show(unitId, AdType.NATIVE) }
internal class DestroyBannerAdTask(unitId: String) : () -> Unit by { AdFlow.destroy(unitId, AdType.BANNER) }
internal class DestroyNativeAdTask(unitId: String) : () -> Unit by { AdFlow.destroy(unitId, AdType.NATIVE) }
internal class SetUserConsentTask(consent: Boolean) : () -> Unit by {
    graph.mediatorComponent.adNetworks.values.forEach { it.gdprManager.setUserConsent(UnityPlayer.currentActivity, consent) }
}
