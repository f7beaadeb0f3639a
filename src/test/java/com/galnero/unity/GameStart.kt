package com.galnero.unity

import android.os.Looper
import com.elvelin.mediation.unity.A11MediationUnityBridge
import com.google.android.gms.ads.AdsStandIn
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the game's activity on the Unity stand-in, the way Android launches it, and prints what
 * it shows; then does Unity's part: calls the ad bridge as the game's scripts do, and the stand-in
 * prints each UnitySendMessage. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class GameStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(GalneroUnityPlayerActivity::class.java).setup().get()
        println("started ${activity.localClassName}; Unity view: ${activity.window.decorView.findViewById<android.view.View>(android.R.id.content)}")
        println("current Unity activity: ${UnityPlayer.currentActivity}")
        println("application timing: ${activity.getApplicationTiming()}")
        println("internal cache: ${activity.getInternalCacheDir()}")

        A11MediationUnityBridge.initializeWithStaticConfig("game-app-key", AD_CONFIG)
        A11MediationUnityBridge.loadInterstitial("start-interstitial")
        idleUntil("OnInterstitialLoaded")
        A11MediationUnityBridge.showInterstitial("start-interstitial")
        idleUntil("OnInterstitialRevenue")
        AdsStandIn.dismiss() // the player closes the ad
        idleUntil("OnInterstitialClosed")
        A11MediationUnityBridge.loadBanner("start-banner", 0, 0, 0, 0)
        idleUntil("OnBannerLoaded")
        A11MediationUnityBridge.showBanner("start-banner")
        idleUntil("OnBannerRevenue")
    }

    /** Runs the main looper, and lets the SDK's background work go on, until Unity got [method]. */
    private fun idleUntil(method: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.none { it[1] == method } }) {
            check(System.currentTimeMillis() < deadline) { "no $method" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    companion object {
        /** An ad config naming Google Ad Manager for an interstitial and a banner. */
        private val AD_CONFIG = """{"aUs":[
            {"id":"start-interstitial","f":"INTERSTITIAL","aAs":[{"sI":"google_ad_manager","p":{"placement":"/64/interstitial"}}]},
            {"id":"start-banner","f":"BANNER","aAs":[{"sI":"google_ad_manager","p":{"placement":"/64/banner"}}]}]}"""

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(GameStart::class.java)
            result.failures.forEach { println(it.trace) }
            kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
