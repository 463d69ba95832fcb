package ir.tapsell.mediation

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState
import com.unity3d.ads.metadata.MetaData
import com.unity3d.player.UnityPlayer
import com.unity3d.services.banners.BannerView
import ir.tapsell.internal.TapsellInternals
import ir.tapsell.internal.init.TapsellInitProvider
import ir.tapsell.mediation.ad.AdType
import ir.tapsell.mediation.adapter.unityads.UnityAdsAdManager
import ir.tapsell.mediation.adapter.unityads.UnityAdsShowClosedAction
import ir.tapsell.mediation.adnetwork.AdNetwork
import ir.tapsell.mediation.di.MediatorComponent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import server.MediationServer
import java.io.File
import java.net.ProxySelector
import java.net.URI
import java.nio.file.Files

fun zone(c: Char) = "00000000-0000-0000-0000-00000000000$c"

// Zone a falls back from Mintegral, which lacks its zone, to Unity Ads; b is Mintegral's, c Unity Ads'.
fun startServer() = MediationServer(Files.createTempDirectory("").toFile().apply {
    File(this, "config.json").writeText("""{"config":{"mediationReportBulkCount":2},"adNetworks":{"UnityAds":{"gameId":"g"},
        "Mintegral":{"appId":"m","zones":{"mz":{"placementId":"p","unitId":"u"}}}}}""")
    File(this, "waterfalls.json").writeText("""{"${zone('a')}":[{"network":"Mintegral","zoneId":"z"},{"network":"UnityAds","zoneId":"z"}],
        "${zone('b')}":[{"network":"Mintegral","zoneId":"mz"}],"${zone('c')}":[{"network":"UnityAds","zoneId":"z"}]}""")
})

// Starts the SDK as Android does, with the app's meta-data.
fun startSdk(url: String? = null, key: String? = "123e4567-e89b-12d3-a456-426614174000") {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = Bundle().apply {
        putString("ir.tapsell.mediation.APPLICATION_KEY", key)
        putString("ir.tapsell.mediation.SERVER_URL", url)
    }
    Robolectric.setupContentProvider(TapsellInitProvider::class.java)
}

fun startGame() = startServer().also {
    UnityPlayer.messages.clear()
    startSdk(it.url)
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    await { graph.mediatorComponent.configLoader.pending.isNotEmpty() && graph.mediatorComponent.waterfallProvider().waterfalls.isNotEmpty() }
}

fun await(condition: () -> Boolean) {
    repeat(1000) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    error("Timed out")
}

fun messages(method: String) = UnityPlayer.messages.filter { ".$method " in it }.map { JSONObject(it.substringAfter(' ')) }
fun awaitMessage(method: String) = await { messages(method).isNotEmpty() }.let { messages(method)[0] }

// The start: mvn -B test -Dtest=UnityGameExample
@RunWith(RobolectricTestRunner::class)
class UnityGameExample {
    @Test
    fun playRewardedAd() {
        startGame()
        Tapsell.requestRewardedAd("my-request", zone('a'))
        Tapsell.showRewardedAd(awaitMessage("OnAdAvailable").getString("adId"))
        awaitMessage("OnAdRewarded")
        UnityPlayer.messages.forEach { println("Game received: $it") }
    }
}

@RunWith(RobolectricTestRunner::class)
class MediationTest {
    private fun logged(text: String) = ShadowLog.getLogs().filter { text in it.msg }
    private fun report(id: Char) = graph.mediatorComponent.adStateRelay.accept(AdStateChange("$id", AdNetwork.Name.UnityAds, AdType.REWARDED, "z", "Shown"))

    private fun events(zone: Char): List<String> {
        UnityPlayer.messages.clear()
        Tapsell.requestRewardedAd("r", zone(zone))
        Tapsell.showRewardedAd(awaitMessage("OnAdAvailable").getString("adId"))
        awaitMessage("OnAdClosed")
        return UnityPlayer.messages.map { it.split(' ', '.')[1] }
    }

    @Test
    fun startsWithValidKey() {
        val server = startGame()
        assertEquals(setOf("unity"), TapsellInternals.platforms)
        assertEquals(AdNetwork.Name.entries.toSet(), graph.mediatorComponent.adNetworks.keys)
        assertTrue("/config?appKey=123e4567-e89b-12d3-a456-426614174000&market=&platforms=unity" in server.requests)
    }

    @Test
    fun rejectsMissingBlankAndMalformedKeys() = listOf(null, " ", "not-a-key").forEach {
        startSdk(key = it)
        assertEquals(null, TapsellInternals.getComponent(MediatorComponent::class.java))
        assertTrue(ShadowLog.getLogs().last().throwable is TapsellManifestException)
    }

    @Test
    fun keepsConfigAndWaterfallsOverRestart() {
        val server = startGame().apply { stop() }
        UnityAds.gameId = null
        startSdk(server.url)
        assertEquals("g", UnityAds.gameId)
        assertEquals(2, graph.coreComponent.config.getInteger("mediationReportBulkCount", 0))
        assertEquals(3, graph.mediatorComponent.waterfallProvider().waterfalls.size)
        assertEquals(1, server.requests.count { it.startsWith("/waterfalls") })
    }

    @Test
    fun postsReportGroupsAndKeepsFailedOnes() {
        val server = startGame()
        startSdk(server.url)
        "ab".forEach(::report)
        await { server.posted.any { "\"b\"" in it } }
        server.stop()
        "cd".forEach(::report)
        await { logged("task ReportPoster").isNotEmpty() }
        val next = startServer()
        startSdk(next.url)
        await { next.posted.any { "\"c\"" in it && "\"d\"" in it } }
    }

    @Test
    fun installsAndRestoresProxy() {
        val previous = ProxySelector.getDefault()
        val server = startServer()
        val proxy = server.url.substring(7)
        RuntimeEnvironment.getApplication().getSharedPreferences("tapsell", 0).edit()
            .putString("config", """{"proxyEnabled":true,"proxies":["$proxy"]}""").commit()
        startSdk(server.url)
        assertEquals(proxy, "${ProxySelector.getDefault().select(URI(server.url))[0].address()}".replace("/<unresolved>", ""))
        await { ProxySelector.getDefault() === previous }
        assertTrue(server.requests[0].startsWith("http:"))
    }

    @Test
    fun retriesUpToMaximumAttempts() {
        startSdk(startServer().apply { stop() }.url)
        await { logged("reached for task AdNetworksConfigRequest").isNotEmpty() }
        val results = logged("AdNetworksConfigRequest finished").groupBy({ it.msg.substringAfter("{") }, { it.msg.split(' ')[5] })
        assertTrue(listOf("RETRY", "RETRY", "FAILURE") in results.values)
    }

    @Test
    fun logsCrashWithMediatorData() {
        val crashes = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        startSdk()
        val crash = RuntimeException()
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertEquals(listOf(crash), crashes)
        assertTrue("LoadedAds=0" in ShadowLog.getLogs().last().msg)
    }

    @Test
    fun showsRewardedAds() {
        startGame()
        val rewarded = listOf("OnAdAvailable", "OnAdShown", "OnAdClosed", "OnAdRewarded")
        assertEquals(rewarded, events('a'))
        assertEquals(rewarded, events('b'))
    }

    @Test
    fun showsAndDestroysBanner() {
        startGame()
        Tapsell.requestBannerAd("r", zone('c'), 0)
        val id = awaitMessage("OnAdAvailable").getString("adId")
        Tapsell.showBannerAd(id, Gravity.TOP)
        awaitMessage("OnAdShown")
        val container = UnityPlayer.currentActivity!!.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertEquals(Gravity.TOP, (container.layoutParams as FrameLayout.LayoutParams).gravity)
        val banner = container.getChildAt(0) as BannerView
        Tapsell.destroyBannerAd(id)
        await { banner.destroyed && container.parent == null }
        Tapsell.destroyBannerAd(id)
        assertTrue("DESTROY" in awaitMessage("OnAdFailed").getString("message"))
    }

    @Test
    fun answersInterstitialAndNativeAdsAndErrorsWithFailures() {
        startGame()
        Tapsell.requestInterstitialAd("r", zone('c'))
        Tapsell.requestNativeAd("r", zone('c'))
        Tapsell.requestMultipleNativeAds("r", zone('c'), 2)
        Tapsell.requestRewardedAd("r", zone('f'))
        Tapsell.showNativeAd("n")
        Tapsell.destroyNativeAd("n")
        Tapsell.showRewardedAd("r")
        Tapsell.showRewardedAd(null)
        Tapsell.requestRewardedAd("r", "not-a-zone")
        await { UnityPlayer.messages.size == 7 }
        assertEquals(listOf("No waterfall for zone ${zone('f')}", "UnityAds has no INTERSTITIAL adapter", "UnityAds has no NATIVE adapter", "UnityAds has no NATIVE adapter"),
            messages("OnAdRequestFailed").map { it.getString("message") }.sorted())
        assertEquals(3, messages("OnAdFailed").size)
        assertEquals(2, logged("Invalid parameters").size)
    }

    @Test
    fun passesConsentToUnityAds() {
        startGame()
        listOf(true, false).forEach {
            Tapsell.setUserConsent(it)
            await { MetaData.committed["gdpr.consent"] == it }
        }
    }

    @Test
    fun skippedCloseGivesNoReward() {
        startSdk()
        UnityPlayer.messages.clear()
        val listener = GameAdListener(AdStateChange("id", AdNetwork.Name.UnityAds, AdType.REWARDED, "z", ""))
        UnityAdsShowClosedAction(listener, UnityAdsAdManager(AdType.REWARDED), UnityAdsShowCompletionState.SKIPPED)()
        assertEquals(listOf("TapsellMediation.OnAdClosed {\"adId\":\"id\",\"state\":\"SKIPPED\"}"), UnityPlayer.messages)
    }
}
