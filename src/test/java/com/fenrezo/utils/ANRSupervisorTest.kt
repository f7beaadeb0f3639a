/*
 * Checks ANRSupervisor's freeze detection on Robolectric with a UnityPlayerActivity. The
 * supervisor is created, started, stopped, and started again. While the main looper runs, the
 * graveyard directory stays empty. When the looper is held, two files appear: a .ktombstone and
 * its stack file. The stack file starts with capture_ms= and lists the Android main thread, the
 * blocked threads and the Unity main thread, in that order, before the thread report. The
 * supervisor is stopped before the files are read.
 */
package com.fenrezo.utils

import android.os.Looper
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ANRSupervisorTest {
    /** Runs the main looper (healthy) or holds it (frozen) for up to [ms], until [until] holds. */
    private fun wait(ms: Long, healthy: Boolean, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            if (healthy) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun frozenMainThreadLeavesTombstoneAndReorderedStack() {
        // Clears the singleton so that create builds a new supervisor rather than reusing one from
        // another test.
        ANRSupervisor.instance = null
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        ANRSupervisor.create(300, 50, true, true, activity)
        // The runnable is captured before the stop/start cycle so its isStopped can be polled
        // after later stops.
        val runnable = ANRSupervisor.instance.mSupervisorRunnable
        val graveyard = File(ANRSupervisor.getGraveyardPath(activity))
        // A start after a finished stop supervises again.
        ANRSupervisor.start(activity)
        ANRSupervisor.stop()
        wait(5000, true) { runnable.isStopped }
        // A second start, made only after the runnable reports stopped, must supervise again; the
        // freeze below relies on it.
        ANRSupervisor.start(activity)

        wait(1000, true)
        // A second with the looper running leaves no files.
        assertEquals(0, graveyard.list()!!.size)

        // Holds the looper for up to 5 s, until both the tombstone and its stack file exist.
        wait(5000, false) { graveyard.list()!!.size == 2 }
        ANRSupervisor.stop()
        wait(5000, true) { runnable.isStopped }
        // Exactly one tombstone file must exist; the other file is its stack file.
        val tomb = graveyard.listFiles()!!.single { it.name.endsWith(".ktombstone") }
        assertTrue(tomb.name, tomb.name.matches(Regex("ANR_Foreground_Restart_Time-\\d+\\.ktombstone")))
        val stack = File(tomb.path + ANRSupervisor.STACK_FILE_SUFFIX).readText()
        assertTrue(stack.startsWith("capture_ms="))
        val (a, b, u) = listOf("Android Main Thread", "Blocked Threads:", "Unity Main Thread").map(stack::indexOf)
        assertTrue(stack, a in 0 until b && b < u && u < stack.indexOf("Thread report"))
    }
}
