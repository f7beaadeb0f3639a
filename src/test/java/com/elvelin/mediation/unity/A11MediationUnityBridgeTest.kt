package com.elvelin.mediation.unity

import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.preference.PreferenceManager
import com.elvelin.felis.core.config.GeneralConfig
import com.elvelin.inventory.navidad.a11.config.A11Config
import com.elvelin.inventory.navidad.a11.config.ConfigState
import com.elvelin.mediation.unity.A11MediationUnityBridge as Bridge
import com.elvelin.sirius.sdk.A11
import com.galnero.unity.GalneroUnityPlayerActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdsStandIn
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.unity3d.player.UnityPlayer
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.ConfigServer

/** The bridge's static methods as the game's Unity scripts call them, over Google Ad Manager on its stand-in. */
@RunWith(RobolectricTestRunner::class)
class A11MediationUnityBridgeTest {
    /** Each test uses its own ad unit ids: the bridge keeps its ads for the whole process. */
    private val config = """{"aUs":[${
        listOf("inter" to "INTERSTITIAL", "params" to "INTERSTITIAL", "best" to "INTERSTITIAL", "rew" to "REWARDED", "banner" to "BANNER", "mrec" to "MREC")
            .joinToString { (id, format) -> """{"id":"$id","f":"$format","aAs":[{"sI":"google_ad_manager",${if (id == "rew") "\"fI\":\"MEDIATION\"," else ""}"p":{"placement":"/64/$id"}}],"yO":{"nF":{"sleepAfterNoFillsGeneric":1}}}""" }
    }]}"""
    private lateinit var activity: GalneroUnityPlayerActivity
    /**
     * The Unity player is the content frame's first child; tests read its paused flag around
     * full-screen ads.
     */
    private val player get() = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as UnityPlayer
    /**
     * Config servers opened by a test, closed in tearDown.
     */
    private val servers = mutableListOf<AutoCloseable>()

    @Before
    fun setUp() {
        AdsStandIn.reset()
        UnityPlayer.sentMessages.clear()
        activity = Robolectric.buildActivity(GalneroUnityPlayerActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        servers.forEach { it.close() }
        // Each of these is a static setting that would otherwise carry into the next test; the
        // final idle runs whatever they post to the main looper.
        Bridge.setBackgroundCallback(null)
        Bridge.setLogsEnabled(false)
        Bridge.setDoNotSell(false)
        Bridge.setChildDirected(false)
        Bridge.setTestAds(false)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each pass drains the main looper and sleeps 5 ms. After 10 s of wall-clock time the check
     * fails, naming the messages sent so far.
     */
    private fun runUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out with ${sent()}" }
            idle()
            Thread.sleep(5)
        }
    }

    /** The messages sent to Unity's callback object, as "method json". */
    private fun sent() = synchronized(UnityPlayer.sentMessages) {
        // Copies the list while holding its lock, and fails if any message targets another game
        // object.
        UnityPlayer.sentMessages.map { (go, method, json) -> assertEquals("A11MediationSDKCallbacks", go); "$method $json" }
    }

    /**
     * Method names only, without OnBestLoadedAdChanged updates, so the lists compare just the ad's
     * own events.
     */
    private fun methods() = sent().map { it.substringBefore(' ') }.filter { it != "OnBestLoadedAdChanged" }

    /**
     * Waits for the method, then parses the JSON of its latest message, so a repeated event yields
     * the newest payload.
     */
    private fun awaitMessage(method: String): JSONObject {
        runUntil { sent().any { it.startsWith("$method ") } }
        return JSONObject(sent().last { it.startsWith("$method ") }.substringAfter(' '))
    }

    private fun start() {
        Bridge.initializeWithStaticConfig("app-key", config)
        idle()
    }

    /**
     * Hosts go in as a JSON object whose values array lists the URLs.
     */
    private fun hosts(vararg urls: String) = JSONObject().put("values", org.json.JSONArray(urls.toList())).toString()

    /**
     * Loads keep failing with the no-fill code until a test sets loadError back to null.
     */
    private fun noFill() {
        AdsStandIn.loadError = LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", AdsStandIn.DOMAIN)
    }

    @Test
    fun initializeFromHostsStaticOrSeedAndBadHostJsonGivesNoHosts() {
        val server = ConfigServer.serving(config).also { servers += it }
        Bridge.initialize("key-hosts", hosts(server.url()))
        idle()
        // The fetch happens on another thread, so the test waits for a config. The server's single
        // request carries the app key as the first query parameter.
        runUntil { A11.configService?.a11Config?.value != null }
        assertEquals("aK=key-hosts", server.requests.single().rawQuery.split('&').first())

        // A static config replaces the state at once and is not provisional.
        Bridge.initializeWithStaticConfig("key-static", """{"g":{"cCC":"FI"}}""")
        idle()
        assertEquals(ConfigState(A11Config(general = GeneralConfig("FI")), isProvisional = false), A11.configService!!.configState.value)

        // A seed config is applied at once but stays provisional until the hosts answer; that
        // fetch is the server's second request.
        Bridge.initializeWithSeedConfig("key-seed", """{"g":{"cCC":"SE"}}""", hosts(server.url()))
        idle()
        val state = A11.configService!!.configState
        assertEquals("SE", state.value.config!!.general!!.clientCountryCode)
        runUntil { !state.value.isProvisional }
        assertEquals(2, server.requests.size)

        // Broken JSON names no host: the SDK starts without a config and asks no one.
        Bridge.initialize("key-bad", hosts(server.url()).dropLast(1))
        idle()
        // dropLast(1) cuts the closing brace. After 200 ms there is still no config and no third
        // request.
        Thread.sleep(200)
        assertNull(A11.configService!!.a11Config.value)
        assertEquals(2, server.requests.size)
    }

    @Test
    fun logsGoToLogcatUntilDisabled() {
        // Only lines the SDK itself writes under tag A11, marked sirius-sdk; the bridge's own
        // lines are marked unity-plugin.
        fun sdkLines() = ShadowLog.getLogsForTag("A11").map { it.msg }.filter { it.startsWith("[A11][sirius-sdk] ") }
        Bridge.setLogsEnabled(true)
        start()
        assertTrue(sdkLines().any { it.contains("init with 0 host(s), static config") })
        assertTrue(ShadowLog.getLogsForTag("A11").any { it.msg == "[A11][unity-plugin] initializeWithStaticConfig runOnUiThread done — A11.init returned" })

        // Once disabled, a second start writes nothing under the tag, from the SDK or from the
        // bridge; the log is cleared first so old lines do not count.
        Bridge.setLogsEnabled(false)
        ShadowLog.clear()
        start()
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("A11").map { it.msg })
    }

    @Test
    fun settingsReachTheSdkAndTheAdRequest() {
        // Every setting is made before initialize, so the checks below show each one applied from
        // the start.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        Bridge.setTestAds(true)
        Bridge.setDoNotSell(true)
        Bridge.setChildDirected(true)
        Bridge.setUserId("user-7")
        Bridge.setIsPaidUser(true)
        Bridge.setCustomParameters("params", """{"google_ad_manager":{"tier":"gold","floorPrice":2.5}}""")
        Bridge.setLogsEnabled(true)
        val server = ConfigServer.serving(config).also { servers += it }
        Bridge.initialize("app-key", hosts(server.url()))
        // The SDK registers the test device once the config names Google Ad Manager.
        runUntil { MobileAds.getRequestConfiguration().testDeviceIds.size == 1 }
        Bridge.loadInterstitial("params")
        awaitMessage("OnInterstitialLoaded")

        // The user id travels in the config request's query.
        assertTrue(server.requests.single().rawQuery.contains("&u=user-7&"))
        val lifecycle = ShadowLog.getLogsForTag("A11").map { it.msg }.filter { "[Lifecycle]" in it }
        // The floorPrice custom parameter also appears as eFP 2.5 in the load event, and the call
        // id counts from 0 for each unit.
        assertTrue(lifecycle.any { """{"eventId":"api-ad-load","adUnit":"params","eventData":{"eFP":2.5}""" in it })
        assertTrue(lifecycle.any { """{"eventId":"api-ad-loaded","adUnit":"params","adapterType":"google_ad_manager","adCallId":"params-0"""" in it })
        // Both custom parameters reach the ad request's custom targeting as strings.
        assertEquals(listOf("gold", "2.5"), listOf("tier", "floorPrice").map { AdsStandIn.lastRequest.customTargeting.getString(it) })
        // Child-directed sets the flag to 1, and do-not-sell writes gad_rdp = 1 to the default
        // shared preferences.
        assertEquals(1, MobileAds.getRequestConfiguration().tagForChildDirectedTreatment)
        assertEquals(1, MobileAds.getRequestConfiguration().testDeviceIds.size)
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("gad_rdp", 0))
    }

    @Test
    fun interstitial() {
        start()
        noFill()
        Bridge.loadInterstitial("inter")
        // With no fill the load fails with NoFill; a later show with nothing loaded fails with
        // NotLoaded.
        assertEquals("NoFill", awaitMessage("OnInterstitialLoadFailed").getString("error"))
        Bridge.showInterstitial("inter")
        assertEquals("NotLoaded", awaitMessage("OnInterstitialShowFailed").getString("error"))

        AdsStandIn.loadError = null
        Bridge.loadInterstitial("inter")
        val loaded = awaitMessage("OnInterstitialLoaded")
        // The loaded message names the unit, call, adapter, network and placement but carries no
        // revenue. Revenue arrives in its own message after the show, with keepInBackground true.
        assertEquals(listOf("inter", "inter-0", "google_ad_manager", "AdMob Network", "/64/inter"),
            listOf("adUnitId", "adCallId", "sdkAdapter", "network", "sdkPlacementId").map { loaded.getString(it) })
        assertEquals("standin-2", JSONObject(loaded.getString("extraParametersJson")).getJSONObject("google_ad_manager").getString("responseId"))
        assertTrue(!loaded.has("revenue") && !loaded.getBoolean("keepInBackground"))

        Bridge.showInterstitial("inter")
        awaitMessage("OnInterstitialShown")
        // Unity stays paused while the ad is up and is resumed once it closes.
        assertTrue(player.paused)
        val revenue = awaitMessage("OnInterstitialRevenue")
        assertEquals(listOf(0.0015, "USD", "Precise", true), listOf("revenue", "revenueCurrency", "valuationMethod", "keepInBackground").map { revenue.get(it) })
        AdsStandIn.click()
        AdsStandIn.dismiss()
        awaitMessage("OnInterstitialClosed")
        assertEquals(false, player.paused)
        // Click and dismiss arrive as Clicked and Closed, after Revenue.
        assertEquals(listOf("LoadFailed", "ShowFailed", "Loaded", "Shown", "Revenue", "Clicked", "Closed").map { "OnInterstitial$it" }, methods())
    }

    @Test
    fun rewardedThroughTheBackgroundCallback() {
        val events = CopyOnWriteArrayList<Pair<String, JSONObject>>()
        // With a background callback set, events go to it instead of UnityPlayer, which is why
        // sent() is empty at the end.
        Bridge.setBackgroundCallback { method, json -> events += method to JSONObject(json!!) }
        start()
        fun await(method: String) = runUntil { events.any { it.first == method } }
        Bridge.loadRewarded("rew")
        await("OnRewardedLoaded")
        Bridge.showRewarded("rew")
        await("OnRewardedShown")
        assertTrue(player.paused)
        AdsStandIn.dismiss()
        await("OnRewardedClosed")
        assertEquals(false, player.paused)
        assertEquals(listOf("Loaded", "Shown", "Revenue", "Earned", "Closed").map { "OnRewarded$it" },
            events.map { it.first }.filter { it != "OnBestLoadedAdChanged" })
        // Every event carries the unit id; Earned comes between Revenue and Closed, with the call
        // id rew-0.
        assertTrue(events.all { it.second.getString("adUnitId") == "rew" })
        assertEquals("rew-0", events.single { it.first == "OnRewardedEarned" }.second.getString("adCallId"))

        // Waits for the reload first, so the show failure comes from showError and not from a
        // missing ad.
        runUntil { Bridge.getBestLoadedAd("rew") != null }
        AdsStandIn.showError = AdError(0, "Internal error.", AdsStandIn.DOMAIN)
        Bridge.showRewarded("rew")
        await("OnRewardedShowFailed")
        assertEquals("InternalError", events.last { it.first == "OnRewardedShowFailed" }.second.getString("error"))
        assertEquals(emptyList<String>(), sent())
    }

    @Test
    fun bannerAtTheTopHiddenAndDestroyed() {
        start()
        noFill()
        // The first load fails with NoFill. The second loads and is shown, and its host becomes
        // the content frame's last child, full width at the top.
        Bridge.loadBanner("banner", 1, 1, 360, 0)
        assertEquals("NoFill", awaitMessage("OnBannerLoadFailed").getString("error"))
        AdsStandIn.loadError = null
        Bridge.loadBanner("banner", 1, 1, 360, 0)
        awaitMessage("OnBannerLoaded")
        Bridge.showBanner("banner")
        assertEquals(0.0015, awaitMessage("OnBannerRevenue").getDouble("revenue"), 1e-9)
        val host = content().last()
        assertEquals(listOf(MATCH_PARENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL), (host.layoutParams as FrameLayout.LayoutParams).run { listOf(width, gravity) })

        // Hiding only sets the host GONE; the view stays attached, unlike the MREC's.
        Bridge.hideBanner("banner")
        idle()
        assertEquals(View.GONE, host.visibility)
        assertTrue(host in content())
        // Shown again, the banner shows the next ad once the unit has one.
        runUntil { Bridge.getBestLoadedAd("banner") != null }
        Bridge.showBanner("banner")
        // Shown and Revenue again bring the count to six, and the host is visible again.
        runUntil { methods().size == 6 }
        assertEquals(View.VISIBLE, host.visibility)
        Bridge.destroyBanner("banner")
        idle()
        // Destroying detaches the host.
        assertNull(host.parent)
        assertEquals(listOf("LoadFailed", "Loaded", "Shown", "Revenue", "Shown", "Revenue").map { "OnBanner$it" }, methods())
    }

    @Test
    fun mrecAtTheBottomHiddenShownAgainAndDestroyed() {
        start()
        Bridge.loadMrec("mrec", 0)
        awaitMessage("OnMrecLoaded")
        Bridge.showMrec("mrec")
        awaitMessage("OnMrecRevenue")
        val host = content().last()
        // The MREC host is as wide as its content and sits at the bottom center.
        assertEquals(listOf(WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL), (host.layoutParams as FrameLayout.LayoutParams).run { listOf(width, gravity) })

        // Hiding an MREC detaches its host, and the next show puts it back.
        Bridge.hideMrec("mrec")
        idle()
        assertNull(host.parent)
        // Shown again, it shows the unit's next ad.
        runUntil { Bridge.getBestLoadedAd("mrec") != null }
        // Cleared so the final list holds only the second show's events.
        UnityPlayer.sentMessages.clear()
        Bridge.showMrec("mrec")
        awaitMessage("OnMrecRevenue")
        assertTrue(host in content())
        Bridge.destroyMrec("mrec")
        idle()
        assertNull(host.parent)
        assertEquals(listOf("OnMrecShown", "OnMrecRevenue"), methods())
    }

    @Test
    fun bestLoadedAdFollowsLoadAndShowAndLossesReachTheCacher() {
        start()
        Bridge.loadInterstitial("best")
        // The best-ad message carries keepInBackground; getBestLoadedAd returns the same JSON
        // without it.
        val best = awaitMessage("OnBestLoadedAdChanged")
        assertEquals("best-0", best.getString("adCallId"))
        assertEquals(best.apply { remove("keepInBackground") }.toString(), Bridge.getBestLoadedAd("best"))

        Bridge.showInterstitial("best")
        awaitMessage("OnInterstitialShown")
        // Once shown, the best entry shrinks to the unit id with keepInBackground false, and
        // getBestLoadedAd returns null.
        runUntil { sent().last { it.startsWith("OnBestLoadedAdChanged") }.substringAfter(' ') == """{"adUnitId":"best","keepInBackground":false}""" }
        assertNull(Bridge.getBestLoadedAd("best"))
        UnityPlayer.sentMessages.clear()
        // Dismissing frees the unit, which loads again; the new best is that reload.
        AdsStandIn.dismiss()
        val next = awaitMessage("OnBestLoadedAdChanged")
        assertEquals("standin-2", JSONObject(next.getString("extraParametersJson")).getJSONObject("google_ad_manager").getString("responseId"))
        assertEquals(next.apply { remove("keepInBackground") }.toString(), Bridge.getBestLoadedAd("best"))

        Bridge.setLogsEnabled(true)
        // With hasPrice false the logged price is null, not 0.0; logs are enabled only so these
        // lines can be read.
        Bridge.notifyLossToExternal("best", true, 2.5)
        Bridge.notifyLossToExternal("best", false, 0.0)
        idle()
        assertEquals(listOf("price=2.5", "price=null"),
            ShadowLog.getLogsForTag("A11").map { it.msg }.filter { "[AdCacher] notifyLossToExternal:" in it }.map { it.substringAfterLast(", ") })
    }

    /**
     * All children of the content frame in order; the ad hosts come after the Unity player.
     */
    private fun content() = activity.findViewById<FrameLayout>(android.R.id.content)!!.let { root -> (0 until root.childCount).map(root::getChildAt) }
}
