/*
 * Robolectric tests that drive the SDK as a Unity game would. startGame puts the app key and
 * server URL into the manifest metadata, creates the init provider and an activity, and waits
 * until waterfalls are loaded and Unity Ads has a game id. The helpers poll with await, which
 * flushes the main looper between tries, and read the messages the game received. startGame may
 * run several times in one test, and values kept in preferences or objects then carry over.
 */
package ir.tapsell.mediation

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState
import com.unity3d.ads.metadata.MetaData
import com.unity3d.player.UnityPlayer
import ir.tapsell.internal.init.TapsellInitProvider
import ir.tapsell.mediation.adapter.unityads.UnityAdsRewardedAdapter
import ir.tapsell.mediation.adapter.unityads.UnityAdsShowClosedAction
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

// Its waterfall names first Mintegral, which is not installed, so requests move on to Unity Ads.
const val ZONE = "00000000-0000-0000-0000-000000000000"
const val KEY = "123e4567-e89b-12d3-a456-426614174000"

/**
 * By default the server serves JSON from src/test/resources/server; the server is returned so
 * tests can inspect its requests and posts.
 */
fun startGame(server: MediationServer = MediationServer(File("src/test/resources/server")), key: String? = KEY) = server.also {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = Bundle().apply {
        putString("ir.tapsell.mediation.APPLICATION_KEY", key)
        putString("ir.tapsell.mediation.SERVER_URL", it.url)
    }
    Robolectric.setupContentProvider(TapsellInitProvider::class.java)
    UnityPlayer.currentActivity = Robolectric.setupActivity(Activity::class.java)
    UnityPlayer.messages.clear()
    await { graph.mediatorComponent.waterfallProvider().waterfalls.isNotEmpty() && UnityAds.gameId != null }
}

/**
 * Tries up to 1000 times with a 10 ms sleep each, so it gives up after roughly ten seconds plus
 * flush time.
 */
fun await(condition: () -> Boolean) {
    repeat(1000) {
        if (condition()) return
        Robolectric.flushForegroundThreadScheduler()
        Thread.sleep(10)
    }
    error("Timed out")
}

fun awaitMessage(method: String) = await { UnityPlayer.messages.any { ".$method " in it } }
/**
 * Takes the 36 characters after adId":" in the latest message, which is the length of a UUID.
 */
fun awaitAdId() = awaitMessage("OnAdAvailable").let { UnityPlayer.messages.last().substringAfter("adId\":\"").take(36) }
/**
 * Counts log entries, of any tag, whose message contains the text.
 */
fun logged(text: String) = ShadowLog.getLogs().count { text in it.msg }

fun playRewardedAd() {
    UnityPlayer.messages.clear()
    Tapsell.requestRewardedAd("my-request", ZONE)
    Tapsell.showRewardedAd(awaitAdId())
    awaitMessage("OnAdRewarded")
    assertEquals(4, UnityPlayer.messages.size)
}

// The start: mvn -B test -Dtest=UnityGameExample
@RunWith(RobolectricTestRunner::class)
open class UnityGameExample {
    @Test
    fun playRewardedAdInGame() {
        startGame()
        playRewardedAd()
        // Prints each message the game received.
        UnityPlayer.messages.forEach { println("Game received: $it") }
    }
}

class MediationTest : UnityGameExample() {
    @Test
    fun startsOnlyWithValidKey() {
        // min() gives the alphabetically smallest path, which must be the config call with the key
        // and the unity platform.
        assertEquals("/config?appKey=$KEY&market=&platforms=unity", startGame().requests.min())
        // A null, a blank and a malformed key each make the Mediator fail once, three logs in all.
        listOf(null, " ", "not-a-key").forEach { startGame(key = it) }
        assertEquals(3, logged("Mediator is missing or failed"))
    }

    @Test
    fun skippedCloseGivesNoReward() {
        startGame()
        Tapsell.requestRewardedAd("r", ZONE)
        val listener = GameAdListener(graph.mediatorComponent.adStateHolder().ads[awaitAdId()]!!)
        // Runs the close action directly with SKIPPED, because the stub's show always completes;
        // the last game message must end with the SKIPPED state.
        UnityAdsShowClosedAction(listener, UnityAdsRewardedAdapter().delegate, UnityAdsShowCompletionState.SKIPPED)()
        assertEquals("\"state\":\"SKIPPED\"}", UnityPlayer.messages.last().takeLast(18))
    }

    @Test
    fun showsAndDestroysBanner() {
        startGame()
        // Size index 0 gives a 320x50 banner.
        Tapsell.requestBannerAd("r", ZONE, 0)
        val id = awaitAdId()
        Tapsell.showBannerAd(id, Gravity.TOP)
        awaitMessage("OnAdShown")
        val content = UnityPlayer.currentActivity!!.findViewById<FrameLayout>(android.R.id.content)!!
        assertEquals(Gravity.TOP, (content.getChildAt(0).layoutParams as FrameLayout.LayoutParams).gravity)
        Tapsell.destroyBannerAd(id)
        await { content.childCount == 0 }
        // Destroying the same id a second time must report OnAdFailed.
        Tapsell.destroyBannerAd(id)
        awaitMessage("OnAdFailed")
    }

    @Test
    fun answersFailures() {
        startGame()
        Tapsell.requestInterstitialAd("r", ZONE)
        Tapsell.requestRewardedAd("r", "not-a-zone")
        awaitMessage("OnAdRequestFailed")
        // Only one of the two failing requests may log "Invalid parameters".
        assertEquals(1, logged("Invalid parameters"))
    }

    @Test
    fun passesConsentToUnityAds() {
        startGame()
        // Consent true and then false must each be committed to MetaData under gdpr.consent.
        listOf(true, false).forEach {
            Tapsell.setUserConsent(it)
            await { MetaData.committed["gdpr.consent"] == it }
        }
    }

    @Test
    fun postsReportsRetriesAndKeepsStateOverRestart() {
        val server = startGame(startGame())
        playRewardedAd()
        await { server.posted.size == 1 }
        // Once the server stops, posting fails; ReportPoster must log RETRY twice, and the
        // "reached" line once.
        server.stop()
        playRewardedAd()
        await { logged("reached for task ReportPoster") == 1 }
        assertEquals(2, logged("ReportPoster finished with result RETRY"))
        // Clearing the game id makes the next startGame wait for a fresh Unity init.
        UnityAds.gameId = null
        // This server reads from a folder named none, yet it must receive one post: the report
        // left unsent while the first server was down.
        val next = startGame(MediationServer(File("none")))
        await { next.posted.size == 1 }
    }

    @Test
    fun installsAndRestoresProxy() {
        val previous = ProxySelector.getDefault()
        val server = startGame()
        graph.coreComponent.preferences.edit().putString("config", """{"proxyEnabled":true,"proxies":["${server.url.drop(7)}"]}""").commit()
        startGame(server)
        await { ProxySelector.getDefault() === previous }
        // Requests sent through a proxy carry an absolute URI, so the last request path must begin
        // with http:.
        assertEquals("http:", server.requests.last().take(5))
    }

    @Test
    fun logsCrashWithMediatorData() {
        var crashes = 0
        // The counting handler is set first, so Sentry wraps it; one uncaught call must reach it
        // once and log LoadedAds=0.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> crashes++ }
        startGame()
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), Error())
        assertEquals(1, crashes)
        assertEquals(1, logged("LoadedAds=0"))
    }
}
