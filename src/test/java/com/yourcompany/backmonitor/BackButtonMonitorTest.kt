/*
 * Checks that BackButtonMonitor, started while a UnityPlayerActivity exists, sees a back key
 * pressed in a second plain Activity. It must report that the press closed that activity, which
 * must then be finishing. The press is a down event followed by an up event, sent through the
 * second window's callback.
 */
package com.yourcompany.backmonitor

import android.app.Activity
import android.view.KeyEvent
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackButtonMonitorTest {
    @Test
    fun backPressInSecondActivityIsSeenAndClosesIt() {
        // Sets the private static field named instance to null by reflection, so an earlier test
        // in the same process cannot leave a monitor behind for init.
        BackButtonMonitor::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        BackButtonMonitor.init()
        BackButtonMonitor.startMonitoring()
        val second = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertFalse(BackButtonMonitor.wasBackPressed())

        second.window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        second.window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(BackButtonMonitor.wasBackPressed())
        assertTrue(BackButtonMonitor.didBackCauseClose())
        assertTrue(second.isFinishing)
        BackButtonMonitor.reset()
    }
}
