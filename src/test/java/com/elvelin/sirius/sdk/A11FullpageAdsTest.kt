package com.elvelin.sirius.sdk

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import androidx.preference.PreferenceManager
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.InterstitialAdListener
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.RewardedAdListener
import com.elvelin.sirius.api.ShowError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdsStandIn
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Interstitial and rewarded ads from A11 over Google Ad Manager, on the Google Mobile Ads stand-in. */
@RunWith(RobolectricTestRunner::class)
class A11FullpageAdsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val config = """{"aUs":[
        {"id":"inter","f":"INTERSTITIAL","aAs":[{"sI":"google_ad_manager","p":{"placement":"/64/inter"}}],"yO":{"nF":{"sleepAfterNoFillsGeneric":1}}},
        {"id":"rew","f":"REWARDED","aAs":[{"sI":"google_ad_manager","fI":"MEDIATION","p":{"placement":"/64/rew"}}]}]}"""

    /** What the listener heard, each marked if it came off the main thread. */
    private val events = CopyOnWriteArrayList<String>()
    private var loaded: AdInfo? = null
    private var revenue: AdInfo? = null

    private fun heard(event: String, adInfo: AdInfo? = null) {
        events += if (Looper.myLooper() == Looper.getMainLooper()) event else "$event off main"
        if (event == "Loaded") loaded = adInfo
        if (event == "Revenue") revenue = adInfo
    }

    @Before
    fun setUp() = AdsStandIn.reset()

    @After
    fun tearDown() {
        A11.privacy.setChildDirected(false)
        A11.privacy.setDoNotSell(false)
        A11.setTestAds(false)
    }

    private fun runUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out with $events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun startWith(): Activity {
        A11.init(app, "app-key", config)
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** A shown ad is clicked and closed, and the unit's next ad is loaded. */
    private fun clickAndClose(expected: List<String>) {
        runUntil { "Revenue" in events }
        AdsStandIn.click()
        AdsStandIn.dismiss()
        val loads = AdsStandIn.loads.get()
        runUntil { events.size == expected.size && AdsStandIn.loads.get() == loads + 1 }
        assertEquals(expected, events)
        assertEquals(0.0015, revenue!!.adImpressionValue!!.value.toDouble(), 1e-9)
    }

    @Test
    fun interstitial() {
        val lifecycle = mutableListOf<String>()
        A11.addLogger { _, message -> if ("[Lifecycle]" in message) lifecycle.add(message) }
        A11.privacy.setChildDirected(true)
        val activity = startWith()
        val ad = A11.getInterstitialAd("inter")
        assertSame(ad, A11.getInterstitialAd("inter"))
        ad.listener = object : InterstitialAdListener {
            override fun onInterstitialAdLoaded(adInfo: AdInfo) = heard("Loaded", adInfo)
            override fun onInterstitialAdLoadFailed(error: LoadError) = heard("LoadFailed $error")
            override fun onInterstitialAdShown(adInfo: AdInfo) = heard("Shown")
            override fun onInterstitialAdClosed(adInfo: AdInfo) = heard("Closed")
            override fun onInterstitialAdShowFailed(adInfo: AdInfo?, error: ShowError) = heard("ShowFailed $adInfo $error")
            override fun onInterstitialAdClicked(adInfo: AdInfo) = heard("Clicked")
            override fun onInterstitialAdRevenue(adInfo: AdInfo) = heard("Revenue", adInfo)
        }

        ad.show(activity)
        AdsStandIn.loadError = LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", AdsStandIn.DOMAIN)
        ad.load(activity)
        runUntil { events.size == 2 }
        assertEquals(listOf("ShowFailed null NOT_LOADED", "LoadFailed NO_FILL"), events)

        AdsStandIn.loadError = null
        ad.customParameters = mapOf("google_ad_manager" to mapOf("floorPrice" to 2.5))
        ad.load(activity)
        runUntil { "Loaded" in events }
        assertEquals(listOf("inter-0", "/64/inter", "AdMob Network"), loaded!!.run { listOf(adCallId, sdkPlacementId, adNetworkName) })
        assertEquals("/64/inter", AdsStandIn.lastAdUnitId)
        assertEquals("2.5", AdsStandIn.lastRequest.customTargeting.getString("floorPrice"))
        assertEquals(1, MobileAds.getRequestConfiguration().tagForChildDirectedTreatment)
        assertTrue(lifecycle.any { """{"eventId":"api-ad-load","adUnit":"inter","eventData":{"eFP":2.5}""" in it })
        assertTrue(lifecycle.any { """{"eventId":"api-ad-loaded","adUnit":"inter","adapterType":"google_ad_manager","adCallId":"inter-0"""" in it })

        events.clear()
        ad.show(activity)
        clickAndClose(listOf("Shown", "Revenue", "Clicked", "Closed"))
    }

    @Test
    fun rewarded() {
        A11.privacy.setDoNotSell(true)
        A11.setTestAds(true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val activity = startWith()
        val ad = A11.getRewardedAd("rew")
        ad.listener = object : RewardedAdListener {
            override fun onRewardedAdLoaded(adInfo: AdInfo) = heard("Loaded", adInfo)
            override fun onRewardedAdLoadFailed(error: LoadError) = heard("LoadFailed $error")
            override fun onRewardedAdShown(adInfo: AdInfo) = heard("Shown")
            override fun onRewardedAdRewardEarned(adInfo: AdInfo) = heard("RewardEarned")
            override fun onRewardedAdClosed(adInfo: AdInfo) = heard("Closed")
            override fun onRewardedAdShowFailed(adInfo: AdInfo?, error: ShowError) = heard("ShowFailed $adInfo $error")
            override fun onRewardedAdClicked(adInfo: AdInfo) = heard("Clicked")
            override fun onRewardedAdRevenue(adInfo: AdInfo) = heard("Revenue", adInfo)
        }

        ad.load(activity)
        runUntil { "Loaded" in events }
        assertEquals(listOf("rew-0", "/64/rew", "AdMob Network"), loaded!!.run { listOf(adCallId, sdkPlacementId, adNetworkName) })
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("gad_rdp", 0))
        assertEquals(1, MobileAds.getRequestConfiguration().testDeviceIds.size)

        events.clear()
        ad.show(activity)
        clickAndClose(listOf("Shown", "Revenue", "Clicked", "RewardEarned", "Closed"))
    }
}
