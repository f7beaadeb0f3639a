package com.galnero.unity

import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the game's activity on the Unity stand-in, the way Android launches it, and prints what
 * it shows. Run it with the README's start command.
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
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(GameStart::class.java)
            result.failures.forEach { println(it.trace) }
            kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
