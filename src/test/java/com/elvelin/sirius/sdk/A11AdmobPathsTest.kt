package com.elvelin.sirius.sdk

import android.app.Activity
import android.os.Looper
import com.elvelin.sirius.api.Ad
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.InterstitialAdListener
import com.elvelin.sirius.api.RewardedAdListener
import com.google.android.gms.ads.AdsStandIn
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The AdMob paths other than Google Ad Manager, from A11 on the Google Mobile Ads stand-in. */
@RunWith(RobolectricTestRunner::class)
class A11AdmobPathsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<String>()
    private val infos = ConcurrentHashMap<String, AdInfo>()

    private fun unit(id: String, format: String, impl: String, placement: String) =
        """{"id":"$id","f":"$format","aAs":[{"sI":"google_admob","fI":"$impl","p":{"placement":"$placement"}}]}"""

    private val config = """{"aUs":[${unit("tm-i", "INTERSTITIAL", "TM", "tm/inter")},${unit("tm-r", "REWARDED", "TM", "tm/rew")}]}"""

    @Before
    fun setUp() = AdsStandIn.reset()

    /** A listener that notes each call by its name without [prefix], with its arguments other than the ad info. */
    private inline fun <reified T> listener(prefix: String): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(this, *args.orEmpty())
            val name = method.name.removePrefix(prefix)
            args.orEmpty().filterIsInstance<AdInfo>().forEach { infos[name] = it }
            events += (listOf(name) + args.orEmpty().filter { it != null && it !is AdInfo }).joinToString(" ")
            null
        } as T

    private fun runUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out with $events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun start(): Activity {
        A11.init(app, "app-key", config)
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Loads [ad], shows it, clicks and closes it; what its listener heard. */
    private fun play(ad: Ad, activity: Activity): List<String> {
        ad.load(activity)
        runUntil { events.isNotEmpty() }
        ad.show(activity)
        runUntil { "Revenue" in events }
        AdsStandIn.click()
        AdsStandIn.dismiss()
        runUntil { "Closed" in events }
        return events.toList()
    }

    private fun assertServed(placement: String, network: String = "AdMob Network") {
        assertEquals(placement, AdsStandIn.lastAdUnitId)
        assertEquals(network, infos["Loaded"]!!.adNetworkName)
        assertEquals(0.0015, infos["Revenue"]!!.adImpressionValue!!.value.toDouble(), 1e-9)
    }

    @Test
    fun tmInterstitial() {
        val activity = start()
        val ad = A11.getInterstitialAd("tm-i").apply { listener = listener<InterstitialAdListener>("onInterstitialAd") }
        assertEquals(listOf("Loaded", "Shown", "Revenue", "Clicked", "Closed"), play(ad, activity))
        assertServed("tm/inter")
    }

    @Test
    fun tmRewarded() {
        val activity = start()
        val ad = A11.getRewardedAd("tm-r").apply { listener = listener<RewardedAdListener>("onRewardedAd") }
        assertEquals(listOf("Loaded", "Shown", "Revenue", "Clicked", "RewardEarned", "Closed"), play(ad, activity))
        assertServed("tm/rew")
    }
}
