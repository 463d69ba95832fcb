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
import java.nio.file.Files

const val ZONE = "00000000-0000-0000-0000-000000000000"

// Mintegral, first in the waterfall, is not installed, so a request moves on to Unity Ads.
fun startServer(json: Boolean = true) = MediationServer(Files.createTempDirectory("").toFile().apply {
    if (json) File(this, "config.json").writeText("""{"config":{"mediationReportBulkCount":4},"adNetworks":{"UnityAds":{"gameId":"g"}}}""")
    if (json) File(this, "waterfalls.json").writeText("""{"$ZONE":[{"network":"Mintegral","zoneId":"z"},{"network":"UnityAds","zoneId":"z"}]}""")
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
    startSdk(it.url)
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    await { graph.mediatorComponent.waterfallProvider().waterfalls.isNotEmpty() && UnityAds.gameId != null }
}

fun await(condition: () -> Boolean) {
    repeat(1000) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    error("Timed out")
}

fun messages(method: String) = UnityPlayer.messages.filter { ".$method " in it }
fun awaitMessage(method: String) = await { messages(method).isNotEmpty() }.let { JSONObject(messages(method)[0].substringAfter(' ')) }

fun playRewardedAd() {
    UnityPlayer.messages.clear()
    Tapsell.requestRewardedAd("my-request", ZONE)
    Tapsell.showRewardedAd(awaitMessage("OnAdAvailable").getString("adId"))
    awaitMessage("OnAdRewarded")
    assertEquals(listOf("OnAdAvailable", "OnAdShown", "OnAdClosed", "OnAdRewarded"), UnityPlayer.messages.map { it.split(' ', '.')[1] })
}

// The start: mvn -B test -Dtest=UnityGameExample
@RunWith(RobolectricTestRunner::class)
class UnityGameExample {
    @Test
    fun playRewardedAdInGame() {
        startGame()
        playRewardedAd()
        UnityPlayer.messages.forEach { println("Game received: $it") }
    }
}

@RunWith(RobolectricTestRunner::class)
class MediationTest {
    private fun logged(text: String) = ShadowLog.getLogs().map { it.msg }.filter { text in it }

    @Test
    fun startsOnlyWithValidKey() {
        assertEquals("/config?appKey=123e4567-e89b-12d3-a456-426614174000&market=&platforms=unity", startGame().requests.sorted()[0])
        listOf(null, " ", "not-a-key").forEach {
            startSdk(key = it)
            assertEquals(null, TapsellInternals.getComponent(MediatorComponent::class.java))
        }
    }

    @Test
    fun showsRewardedAdFromNextWaterfallLine() = UnityGameExample().playRewardedAdInGame()

    @Test
    fun skippedCloseGivesNoReward() {
        startSdk()
        UnityPlayer.messages.clear()
        val listener = GameAdListener(AdStateChange("id", AdNetwork.Name.UnityAds, AdType.REWARDED, "z", ""))
        UnityAdsShowClosedAction(listener, UnityAdsAdManager(AdType.REWARDED), UnityAdsShowCompletionState.SKIPPED)()
        assertEquals(listOf("TapsellMediation.OnAdClosed {\"adId\":\"id\",\"state\":\"SKIPPED\"}"), UnityPlayer.messages)
    }

    @Test
    fun showsAndDestroysBanner() {
        startGame()
        Tapsell.requestBannerAd("r", ZONE, 0)
        val id = awaitMessage("OnAdAvailable").getString("adId")
        Tapsell.showBannerAd(id, Gravity.TOP)
        awaitMessage("OnAdShown")
        val container = UnityPlayer.currentActivity!!.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val banner = container.getChildAt(0) as BannerView
        assertEquals(Gravity.TOP, (container.layoutParams as FrameLayout.LayoutParams).gravity)
        Tapsell.destroyBannerAd(id)
        await { banner.destroyed && container.parent == null }
        Tapsell.destroyBannerAd(id)
        awaitMessage("OnAdFailed")
    }

    @Test
    fun answersUnservedTypesWithFailureAndIgnoresInvalidInput() {
        startGame()
        Tapsell.requestInterstitialAd("r", ZONE)
        Tapsell.requestNativeAd("r", ZONE)
        Tapsell.requestRewardedAd("r", "not-a-zone")
        await { messages("OnAdRequestFailed").size == 2 }
        assertEquals(1, logged("Invalid parameters").size)
    }

    @Test
    fun passesConsentToUnityAds() {
        startSdk()
        listOf(true, false).forEach {
            Tapsell.setUserConsent(it)
            await { MetaData.committed["gdpr.consent"] == it }
        }
    }

    @Test
    fun postsReportsRetriesAndKeepsStateOverRestart() {
        val server = startGame()
        startSdk(server.url)
        playRewardedAd()
        await { server.posted.size == 1 }
        server.stop()
        playRewardedAd()
        await { logged("reached for task ReportPoster").isNotEmpty() }
        assertEquals(listOf("SUCCESS", "RETRY", "RETRY", "FAILURE"), logged("ReportPoster finished").map { it.split(' ')[5] })
        UnityAds.gameId = null
        val next = startServer(false)
        startSdk(next.url)
        assertEquals("g", UnityAds.gameId)
        await { next.posted.size == 1 }
        assertEquals(0, next.requests.count { "waterfalls" in it })
    }

    @Test
    fun installsAndRestoresProxy() {
        val previous = ProxySelector.getDefault()
        val server = startServer()
        RuntimeEnvironment.getApplication().getSharedPreferences("tapsell", 0).edit()
            .putString("config", """{"proxyEnabled":true,"proxies":["${server.url.substring(7)}"]}""").commit()
        startSdk(server.url)
        await { ProxySelector.getDefault() === previous }
        assertEquals("http:", server.requests[0].take(5))
    }

    @Test
    fun logsCrashWithMediatorData() {
        val crashes = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        startSdk()
        val crash = RuntimeException()
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertEquals(listOf(crash), crashes)
        assertEquals(1, logged("LoadedAds=0").size)
    }
}
