package com.elvelin.sirius.sdk

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.a11.A11AdapterTestTool
import com.elvelin.inventory.api.adapter.NativeAdPlaceholderViews
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.adapters.admob.tm.tool.GoogleMediationTestTool
import com.elvelin.inventory.navidad.adapters.adx.tool.GoogleAdManagerTestTool
import com.elvelin.inventory.navidad.adapters.google.R
import com.elvelin.sirius.api.Ad
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAdListener
import com.elvelin.sirius.api.BannerAdSize
import com.elvelin.sirius.api.InterstitialAdListener
import com.elvelin.sirius.api.Logger
import com.elvelin.sirius.api.MrecAdListener
import com.elvelin.sirius.api.RewardedAdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.AdsStandIn
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAdView
import java.lang.reflect.Proxy
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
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
import standin.RtbExchange

/** The AdMob paths other than Google Ad Manager, from A11 on the Google Mobile Ads stand-in. */
@RunWith(RobolectricTestRunner::class)
class A11AdmobPathsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each entry is a callback name followed by any enum arguments, for example "ShowFailed
     * AD_EXPIRED". A copy-on-write list lets runUntil read it while callbacks append.
     */
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Holds the last AdInfo per callback name. A later call with the same name overwrites it, so
     * after events.clear() the next unit's Loaded and Revenue replace the earlier ones.
     */
    private val infos = ConcurrentHashMap<String, AdInfo>()

    /**
     * Builds one unit with a single google_admob source. For example,
     * unit("tm-i","INTERSTITIAL","TM","tm/inter") yields id tm-i, f INTERSTITIAL, fI TM and
     * p.placement tm/inter.
     */
    private fun unit(id: String, format: String, impl: String, placement: String) =
        """{"id":"$id","f":"$format","aAs":[{"sI":"google_admob","fI":"$impl","p":{"placement":"$placement"}}]}"""

    private val config = """{"aUs":[${unit("tm-i", "INTERSTITIAL", "TM", "tm/inter")},${unit("tm-r", "REWARDED", "TM", "tm/rew")},
        ${unit("px-i", "INTERSTITIAL", "DEFAULT", "px/inter")},${unit("px-r", "REWARDED", "DEFAULT", "px/rew")},
        ${unit("px-n", "NATIVE", "DEFAULT", "px/native")},${unit("px-o", "SPLASH", "DEFAULT", "px/open")},
        ${unit("tm-b", "BANNER", "TM", "tm/banner")},${unit("px-b", "BANNER", "DEFAULT", "px/banner")},${unit("px-m", "MREC", "DEFAULT", "px/mrec")}]}"""

    @Before
    fun setUp() = AdsStandIn.reset()

    /** A listener that notes each call by its name without [prefix], with its arguments other than the ad info. */
    private inline fun <reified T> listener(prefix: String): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(this, *args.orEmpty())
            // With prefix "onInterstitialAd", onInterstitialAdLoaded is recorded as "Loaded".
            // Methods declared by Any are forwarded to the test instance instead of being
            // recorded.
            val name = method.name.removePrefix(prefix)
            // Any AdInfo argument is stored under the stripped name for assertServed and the later
            // checks.
            args.orEmpty().filterIsInstance<AdInfo>().forEach { infos[name] = it }
            // Only enum arguments join the name. Other non-AdInfo arguments are dropped from the
            // event string.
            events += (listOf(name) + args.orEmpty().filterIsInstance<Enum<*>>()).joinToString(" ")
            // Returns null, which suits listener methods that return nothing.
            null
        } as T

    private fun runUntil(done: () -> Boolean) {
        // The real-time limit is 10 seconds. Past it, check throws with the events heard so far.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out with $events" }
            // Idling runs callbacks posted to the main looper. The sleep gives background work
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * A11 is initialised before the activity is built, so loads made with the activity see the
     * config.
     */
    private fun start(config: String = this.config): Activity {
        A11.init(app, "app-key", config)
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Loads [ad], shows it, clicks and closes it; what its listener heard. */
    private fun play(ad: Ad, activity: Activity): List<String> {
        ad.load(activity)
        // Waits for the first event of any kind, so a load failure also returns and then fails the
        // caller's list assertion.
        runUntil { events.isNotEmpty() }
        ad.show(activity)
        runUntil { "Revenue" in events }
        AdsStandIn.click()
        AdsStandIn.dismiss()
        runUntil { "Closed" in events }
        // Returns a copy, so a later events.clear() does not change what the caller asserts.
        return events.toList()
    }

    /** Loads [ad], shows it in [host] on screen and clicks it; what its listener heard. */
    private fun playView(ad: Ad, host: View, activity: Activity): List<String> {
        // The host is attached to the activity's content before loading, so the ad view is on
        // screen when shown.
        activity.findViewById<FrameLayout>(android.R.id.content)!!.addView(host)
        ad.load(activity)
        runUntil { events.isNotEmpty() }
        ad.show(activity)
        runUntil { "Revenue" in events }
        (host as ViewGroup).getChildAt(0).performClick()
        // The click goes to the host's first child, the view the adapter put inside the container.
        runUntil { "Clicked" in events }
        return events.toList()
    }

    /**
     * Network names differ by path: TM paths report "AdMob Network", while the DEFAULT and proxy
     * paths keep the default "google_admob".
     */
    private fun assertServed(placement: String, network: String = "google_admob") {
        assertEquals(placement, AdsStandIn.lastAdUnitId)
        assertEquals(network, infos["Loaded"]!!.adNetworkName)
        // 0.0015 is the impression value these paths report. The header-bidding test expects other
        // values.
        assertEquals(0.0015, infos["Revenue"]!!.adImpressionValue!!.value.toDouble(), 1e-9)
    }

    @Test
    fun tmInterstitial() {
        val activity = start()
        val ad = A11.getInterstitialAd("tm-i").apply { listener = listener<InterstitialAdListener>("onInterstitialAd") }
        assertEquals(listOf("Loaded", "Shown", "Revenue", "Clicked", "Closed"), play(ad, activity))
        assertServed("tm/inter", "AdMob Network")
    }

    @Test
    fun tmRewarded() {
        val activity = start()
        val ad = A11.getRewardedAd("tm-r").apply { listener = listener<RewardedAdListener>("onRewardedAd") }
        // For a rewarded ad, RewardEarned comes after Clicked and before Closed.
        assertEquals(listOf("Loaded", "Shown", "Revenue", "Clicked", "RewardEarned", "Closed"), play(ad, activity))
        assertServed("tm/rew", "AdMob Network")
    }

    @Test
    fun tmBanner() {
        val activity = start()
        val ad = A11.getBannerAd("tm-b").apply {
            listener = listener<BannerAdListener>("onBannerAd")
            adSize = BannerAdSize.Standard
        }
        // Banners have no Closed callback, so the expected list stops at Clicked.
        assertEquals(listOf("Loaded", "Shown", "Revenue", "Clicked"), playView(ad, ad.adView, activity))
        assertServed("tm/banner", "AdMob Network")
        // The container's first child is the Google AdView the adapter created.
        val view = (ad.adView as ViewGroup).getChildAt(0) as AdView
        // BannerAdSize.Standard maps to a 320 by 50 AdSize.
        assertEquals(320 to 50, view.adSize!!.width to view.adSize!!.height)
        // The pixel width is 320 dp times the display density, truncated to an Int.
        assertEquals((320 * activity.resources.displayMetrics.density).toInt(), view.width)
    }

    @Test
    fun tmAdMobProTargetsTheMediationGroup() {
        val logs = CopyOnWriteArrayList<String>()
        val logger = Logger { _, message -> logs += message }
        // The logger is added before start, so it captures the log line the load writes about the
        // targeted group.
        A11.addLogger(logger)
        // mGK names the custom-targeting key "mg". The aMP block lists three mediation groups with
        // their prices 0.5, 1.1 and 2.0.
        val activity = start("""{"aUs":[{"id":"pro-i","f":"INTERSTITIAL","aAs":[{"sI":"google_admob","fI":"TM","p":{"placement":"tm/pro","mGK":"mg"}}],
            "yO":{"aMP":{"p":1.0,"a":0.2,"mGs":[{"i":"low","p":0.5},{"i":"mid","p":1.1},{"i":"top","p":2.0}]}}}]}""")
        val ad = A11.getInterstitialAd("pro-i").apply { listener = listener<InterstitialAdListener>("onInterstitialAd") }
        ad.load(activity)
        runUntil { events.isNotEmpty() }
        // The logger is removed once the load has reported, before the assertions.
        A11.removeLogger(logger)
        // The discovered 1.2 takes the group at 1.1, which the adapter's request context carries.
        assertEquals("mid", AdsStandIn.lastRequest!!.customTargeting.getString("mg"))
        // The call id is built from the unit id, then 0, then the targeted group's name.
        assertEquals("pro-i-0-mid", infos["Loaded"]!!.adCallId)
        // The log entry names both the group and its price.
        assertTrue(logs.toString(), logs.any { "targetedGroup=mid@1.1" in it })
    }

    /** An interstitial unit rendered from the bids of [exchange], listened to, beside a banner unit of the same bids. */
    private fun hbInterstitial(exchange: RtbExchange): Pair<Activity, Ad> {
        // The same HB_RENDERER entry serves both units, so the interstitial and the banner take
        // bids from one exchange through its rU URL.
        val entry = """{"sI":"google_admob","fI":"HB_RENDERER","p":{"placement":"hb/ad"},"rU":"${exchange.url()}"}"""
        val activity = start("""{"aUs":[{"id":"hb-i","f":"INTERSTITIAL","aAs":[$entry]},{"id":"hb-b","f":"BANNER","aAs":[$entry]}]}""")
        return activity to A11.getInterstitialAd("hb-i").apply { listener = listener<InterstitialAdListener>("onInterstitialAd") }
    }

    @Test
    fun hbInterstitialRendersTheBid() = RtbExchange().use { exchange ->
        val (activity, ad) = hbInterstitial(exchange)
        // A bid at the publisher's floor is delivered.
        ad.customParameters = mapOf("google_admob" to mapOf("floorPrice" to 4.1))
        assertEquals(listOf("Loaded", "Shown", "Revenue", "Clicked", "Closed"), play(ad, activity))
        // The impression reaches the exchange separately from the listener callbacks, so the test
        // waits for it.
        runUntil { exchange.impressions.isNotEmpty() }
        // The impression query names the bid and its price.
        assertEquals("bid=bid-1&price=4.1", exchange.impressions[0])
        // A price of 4.1 becomes an impression value of 4.1 / 1000 = 0.0041, compared with no
        // tolerance.
        assertEquals(0.0041, infos["Revenue"]!!.adImpressionValue!!.value.toDouble(), 0.0)

        // Each impression of a header-bidding banner brings its bid's revenue.
        runUntil { ad.bestLoadedAd != null }
        // Clears events so the banner's list starts empty. infos is not cleared, but the banner's
        // Loaded and Revenue overwrite it.
        events.clear()
        val banner = A11.getBannerAd("hb-b").apply { listener = listener<BannerAdListener>("onBannerAd") }
        assertEquals(listOf("Loaded", "Shown", "Revenue", "Clicked"), playView(banner, banner.adView, activity))
        assertEquals(0.0025, infos["Revenue"]!!.adImpressionValue!!.value.toDouble(), 1e-9)
        // Taking the banner off the screen destroys its ad view.
        val view = (banner.adView as ViewGroup).getChildAt(0) as AdView
        activity.findViewById<FrameLayout>(android.R.id.content)!!.removeView(banner.adView)
        // A null responseInfo on the detached AdView is the sign that it was destroyed.
        assertEquals(null, view.responseInfo)
    }

    @Test
    fun hbInterstitialExpiredBid() = RtbExchange().use { exchange ->
        exchange.expirySeconds = 0
        val (activity, ad) = hbInterstitial(exchange)
        ad.load(activity)
        // The wait here is for "Loaded" itself, not for any event, because show must follow a
        // successful load.
        runUntil { "Loaded" in events }
        ad.show(activity)
        runUntil { events.size == 2 }
        // The show failure carries AD_EXPIRED, which the recording listener appends to the name.
        assertEquals(listOf("Loaded", "ShowFailed AD_EXPIRED"), events)
        // No impression is sent for an expired bid.
        assertEquals(0, exchange.impressions.size)
    }

    @Test
    fun proxyInterstitialAndRewarded() {
        val activity = start()
        val inter = A11.getInterstitialAd("px-i").apply { listener = listener<InterstitialAdListener>("onInterstitialAd") }
        assertEquals(listOf("Loaded", "Shown", "Revenue", "Clicked", "Closed"), play(inter, activity))
        // The proxy path keeps the default network name "google_admob".
        assertServed("px/inter")
        // The interstitial's next ad loads after its close; let it land before the rewarded loads.
        runUntil { inter.bestLoadedAd != null }
        events.clear()
        val rewarded = A11.getRewardedAd("px-r").apply { listener = listener<RewardedAdListener>("onRewardedAd") }
        assertEquals(listOf("Loaded", "Shown", "Revenue", "Clicked", "RewardEarned", "Closed"), play(rewarded, activity))
        assertServed("px/rew")
    }

    @Test
    fun proxyBannerAndMrec() {
        val activity = start()
        val banner = A11.getBannerAd("px-b").apply {
            listener = listener<BannerAdListener>("onBannerAd")
            // The inline adaptive size is requested as 300 by 100.
            adSize = BannerAdSize.InlineAdaptive(300, 100)
        }
        assertEquals(listOf("Loaded", "Shown", "Revenue", "Clicked"), playView(banner, banner.adView, activity))
        assertServed("px/banner")
        // The AdView keeps the requested height of 100.
        assertEquals(100, ((banner.adView as ViewGroup).getChildAt(0) as AdView).adSize!!.height)
        events.clear()
        val mrec = A11.getMrecAd("px-m").apply { listener = listener<MrecAdListener>("onMrecAd") }
        // The MREC's host view is mrec.view rather than an adView property.
        assertEquals(listOf("Loaded", "Shown", "Revenue", "Clicked"), playView(mrec, mrec.view, activity))
        assertServed("px/mrec")
        assertEquals(AdSize.MEDIUM_RECTANGLE, ((mrec.view as ViewGroup).getChildAt(0) as AdView).adSize)
    }

    /** Loads an ad of [unit], a format with no public unit, through A11's runtime. */
    private fun loadUnit(activity: Activity, unit: AdUnits) {
        // Loads through the runtime with a load callback whose methods share the prefix "onAd", so
        // onAdLoaded is recorded as "Loaded".
        A11.adRuntime().load(unit, activity, listener<O7AdsLoadCallback>("onAd"))
        runUntil { events.isNotEmpty() }
    }

    @Test
    fun proxyAppOpen() {
        val activity = start()
        // App open is loaded as a SPLASH unit.
        val unit = AdUnits("px-o", AdTypes.SPLASH)
        loadUnit(activity, unit)
        A11.adRuntime().splashDisplay(unit).show(activity, listener<O7AdsShowCallback>("onAd"))
        runUntil { "Revenue" in events }
        AdsStandIn.click()
        AdsStandIn.dismiss()
        runUntil { "Dismissed" in events }
        // The display path adds WillShow before Shown and ends with Dismissed instead of Closed.
        assertEquals(listOf("Loaded", "WillShow", "Shown", "Revenue", "Clicked", "Dismissed"), events)
        assertServed("px/open")
    }

    @Test
    fun proxyNative() {
        val activity = start()
        val unit = AdUnits("px-n", AdTypes.NATIVE)
        loadUnit(activity, unit)
        // Five placeholders are created. The media placeholder is a LinearLayout so a NativeAdView
        // can be added inside it.
        val views = NativeAdPlaceholderViews(ImageView(activity), LinearLayout(activity), TextView(activity), Button(activity), TextView(activity))
        // The placeholders are put in the activity's content view so they are on screen when the
        // native ad is bound.
        activity.setContentView(LinearLayout(activity).apply {
            listOf(views.iconView, views.mediaView, views.titleView, views.ctaView, views.descriptionView).forEach(::addView)
        })
        val display = A11.adRuntime().nativeDisplay(unit)
        display.show(activity, views, listener<O7AdsShowCallback>("onAd"))
        runUntil { "Revenue" in events }
        // The title view is bound as the headline, so clicking it counts as an ad click.
        views.titleView.performClick()
        // Closing the display produces the Dismissed callback.
        display.close()
        runUntil { "Dismissed" in events }
        assertEquals(listOf("Loaded", "WillShow", "Shown", "Revenue", "Clicked", "Dismissed"), events)
        assertServed("px/native")
        // The adapter puts the NativeAdView as the first child of the media placeholder.
        val adView = (views.mediaView as LinearLayout).getChildAt(0) as NativeAdView
        // The icon, title and call-to-action placeholders are registered as the native ad's icon,
        // headline and call-to-action views.
        assertEquals(listOf(views.iconView, views.titleView, views.ctaView), listOf(adView.iconView, adView.headlineView, adView.callToActionView))
        // The media view is the child found by the google_native_ad_media_view id.
        assertSame(adView.findViewById<View>(R.id.google_native_ad_media_view), adView.mediaView)
    }

    @Test
    fun testToolsSwitchToTestModeAndReportInitStatus() {
        val activity = start()
        val logs = CopyOnWriteArrayList<String>()
        val logger = Logger { _, message -> logs += message }
        A11.addLogger(logger)
        // ANDROID_ID is set so the expected test device id can be computed below.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val gam = GoogleAdManagerTestTool().apply { init(activity) }
        gam.onBoolValueChanged("gam-test-device", A11AdapterTestTool.Value.Bool(true))
        // The expected id is the MD5 digest of the ANDROID_ID, written as uppercase hex with two
        // digits per byte.
        val deviceId = MessageDigest.getInstance("MD5").digest("device-1".toByteArray()).joinToString("") { "%02X".format(it) }
        assertEquals(listOf(deviceId), MobileAds.getRequestConfiguration().testDeviceIds)
        // A new tool instance reads back the stored option, so the test-device switch persists
        // across instances.
        val restored = GoogleAdManagerTestTool().apply { init(activity) }.optionValues["gam-test-device"]
        assertEquals(A11AdapterTestTool.Value.Bool(true), restored)

        // A load starts the Mobile Ads SDK.
        A11.getInterstitialAd("px-i").load(activity)
        // The initialization status stays null until the load has started the SDK.
        runUntil { MobileAds.getInitializationStatus() != null }
        logs.clear()
        (gam.activityLaunchers + GoogleMediationTestTool().activityLaunchers).forEach { it.action(activity) }
        // Each of the two launchers opens an Ad Inspector. The test waits until both report
        // closing.
        runUntil { logs.count { "Ad Inspector closed" in it } == 2 }
        A11.removeLogger(logger)
        // Each launcher logs the READY state once.
        assertEquals(2, logs.count { "MobileAds -> state=READY" in it })
        assertTrue(logs.any { "testDeviceIds=[$deviceId]" in it })
    }
}
