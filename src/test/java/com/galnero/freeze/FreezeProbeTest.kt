/*
 * Checks FreezeProbe against the first child of a UnityPlayerActivity's content view, with
 * Robolectric's native graphics so the view draws real pixels. A still gradient is sampled for 3 s
 * of looper time. The probe must report the WINDOW source, at least one successful sample, no
 * change, and at least 500 ms since the last change. Two colour changes then have to register
 * within 100 ms. Finally, a zero-size layout must make the probe fall back to the view's measured
 * width.
 */
package com.galnero.freeze

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FreezeProbeTest {
    @Test
    fun tellsStillViewFromChangingOne() {
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        val unity = (activity.findViewById<android.view.View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0)
        val looper = shadowOf(Looper.getMainLooper())
        // A still frame whose grid cells differ in colour, sampled over more than one sweep of the grid.
        unity.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.RED, Color.BLUE))
        val probe = FreezeProbe(activity)
        probe.start(100)
        // Thirty steps of 100 ms give 3 s of looper time with an unchanged frame.
        repeat(30) { looper.idleFor(Duration.ofMillis(100)) }
        assertEquals("WINDOW", probe.sourceKind)
        assertTrue(probe.hadSuccessfulSample())
        assertFalse(probe.sawAnyChange())
        assertTrue(probe.timeSinceLastChangeMs >= 500)

        // Each colour stays up for 100 ms of looper time before the next, so the probe samples
        // both.
        listOf(Color.GREEN, Color.BLUE).forEach { unity.setBackgroundColor(it); looper.idleFor(Duration.ofMillis(100)) }
        assertTrue(probe.sawAnyChange())
        assertTrue(probe.timeSinceLastChangeMs < 100)

        // A root with no layout size is sampled over its measured size.
        unity.layout(0, 0, 0, 0)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(unity.measuredWidth, probe.viewWidth)
        probe.stop()
    }
}
