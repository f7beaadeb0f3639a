package com.elvelin.sirius.sdk

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAdListener
import com.elvelin.sirius.api.BannerAdSize
import com.elvelin.sirius.api.BannerAnchor
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.SafeAreaInsets
import com.elvelin.sirius.api.SafeAreaMode
import com.elvelin.sirius.api.ShowError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdsStandIn
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Banner sizes, anchor and safe area from A11 over Google Ad Manager, on the Google Mobile Ads stand-in. */
@RunWith(RobolectricTestRunner::class)
class A11ViewAdsTest {
    /**
     * The Robolectric application that A11.init receives.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One ad unit with id "banner" and format BANNER, served only by the google_ad_manager adapter
     * in MEDIATION mode with its placement passed as a parameter.
     */
    private val config = """{"aUs":[
        {"id":"banner","f":"BANNER","aAs":[{"sI":"google_ad_manager","fI":"MEDIATION","p":{"placement":"/64/banner"}}]}]}"""

    /**
     * A copy-on-write list, so runUntil's predicate and its timeout message read a snapshot while
     * listener callbacks append.
     */
    private val events = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() = AdsStandIn.reset()

    /**
     * Polls done, draining the main looper on every round and sleeping 5 ms so work off the main
     * thread can move on; fails after 10 s and puts the events seen so far in the message.
     */
    private fun runUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out with $events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun start(): Pair<Activity, FrameLayout> {
        // The SDK is initialised before the activity exists; the activity's android.R.id.content
        // frame is where the banner host is attached.
        A11.init(app, "app-key", config)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return activity to activity.findViewById<FrameLayout>(android.R.id.content)!!
    }

    @Test
    fun banner() {
        val (activity, content) = start()
        // Insets read as left 10, top 40, right 20, bottom 60, which is how the layout assertions
        // below check them.
        A11.setSafeAreaMode(SafeAreaMode.Manual(SafeAreaInsets(10, 40, 20, 60), null))
        val ad = A11.getBannerAd("banner")
        ad.listener = object : BannerAdListener {
            override fun onBannerAdLoaded(adInfo: AdInfo) { events += "Loaded" }
            override fun onBannerAdLoadFailed(error: LoadError) { events += "LoadFailed $error" }
            override fun onBannerAdShown(adInfo: AdInfo) { events += "Shown" }
            override fun onBannerAdShowFailed(adInfo: AdInfo?, error: ShowError) { events += "ShowFailed $error" }
            override fun onBannerAdClicked(adInfo: AdInfo) { events += "Clicked" }
            override fun onBannerAdRevenue(adInfo: AdInfo) { events += "Revenue" }
        }
        // Placed as the bridge places it: full width, at the bottom of the content.
        val host = ad.adView as FrameLayout
        content.addView(host, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM))

        // Each size is paired with the dp width and height that its loaded view must have; dp()
        // turns them into pixels for the comparison.
        val sizes = listOf(
            BannerAdSize.Standard to listOf(320, 50),
            BannerAdSize.AnchoredAdaptive(360) to listOf(360, 56),
            BannerAdSize.InlineAdaptive(300, 100) to listOf(300, 100),
        )
        // Holds the view shown in the previous round, or null before the first.
        var shown: View? = null
        for ((size, dpSize) in sizes) {
            // Cleared each round, so the count of three in runUntil covers only this round's load
            // and show.
            events.clear()
            ad.adSize = size
            ad.load(activity)
            runUntil { "Loaded" in events }
            // The last banner's ad call finds no next ad, so a later show keeps the banner.
            if (size == sizes.last().first) AdsStandIn.loadError = LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", AdsStandIn.DOMAIN)
            ad.show(activity)
            runUntil { events.size == 3 }
            // The ad view is the host's first child.
            val view = host.getChildAt(0)
            assertEquals(dpSize.map { dp(activity, it) }, listOf(view.layoutParams.width, view.layoutParams.height))
            // The view replaced by this show must have no response info left; on the first round
            // the safe cast on null skips the check.
            assertNull((shown as AdManagerAdView?)?.responseInfo)
            shown = view
        }
        // At the end, shown is the InlineAdaptive banner, which is the one still on screen because
        // its follow-up load got no fill.
        val placed = layOut(content, host, shown!!)
        // 800 px of content minus the 60 px bottom inset puts the banner's bottom edge at 740.
        assertEquals(800 - 60, placed.bottom)
        assertTrue("$placed", placed.left >= 10 && placed.right <= 480 - 20)

        // Hidden as the bridge hides it, then shown again at the top: the same ad, clear of the top inset.
        events.clear()
        // Toggled GONE then VISIBLE before re-showing, to mirror the bridge's hide and show
        // sequence.
        host.visibility = View.GONE
        host.visibility = View.VISIBLE
        (host.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.TOP
        ad.anchor = BannerAnchor.TOP
        ad.show(activity)
        // Waits until the host carries the 40 px top inset as padding, which shows the anchor
        // change has been applied.
        runUntil { host.paddingTop == 40 }
        // The same view instance is kept, so no new ad was loaded for the re-show.
        assertSame(shown, host.getChildAt(0))
        assertEquals(40, layOut(content, host, shown).top)
        shown.performClick()
        runUntil { events.isNotEmpty() }
        // A click yields exactly one event, Clicked.
        assertEquals(listOf("Clicked"), events)
    }

    /**
     * Rounds dp times density to whole pixels; at density 2.0, 50 dp becomes 100 px.
     */
    private fun dp(activity: Activity, dp: Int) = (dp * activity.resources.displayMetrics.density).roundToInt()

    /** Lays [content] out at 480x800 px; where [view] is in it. */
    private fun layOut(content: View, host: View, view: View): android.graphics.Rect {
        content.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        content.layout(0, 0, 480, 800)
        // Horizontal edges are the view's own, relative to the full-width host; vertical edges are
        // shifted by host.top into content coordinates.
        return android.graphics.Rect(view.left, host.top + view.top, view.right, host.top + view.bottom)
    }

    private companion object {
        const val MATCH = FrameLayout.LayoutParams.MATCH_PARENT
        const val WRAP = FrameLayout.LayoutParams.WRAP_CONTENT
    }
}
