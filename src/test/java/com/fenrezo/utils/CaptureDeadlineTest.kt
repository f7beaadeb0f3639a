package com.fenrezo.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.IOException
import java.util.concurrent.CountDownLatch

/**
 * Checks CaptureDeadline.run with AtomicFileJob in four cases. A job that finishes in time
 * publishes only its target file. A job past its deadline publishes nothing. A job that overruns
 * does not overwrite a later capture of the same target. A job that writes nothing fails with an
 * IOException and publishes nothing.
 */
class CaptureDeadlineTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun completesTimesOutOrFails() {
        val done = tmp.root.resolve("done.stack")
        // The job writes to the file it is handed, which is a different file from the target.
        val ok = CaptureDeadline.run(CaptureDeadline.AtomicFileJob(done) { it.writeText("report") }, 5000)
        assertEquals(CaptureDeadline.Outcome.COMPLETED, ok.outcome)
        assertEquals("report", done.readText())
        // Only the target remains in the folder, so the job's working file does not outlive the
        // run.
        assertEquals(listOf("done.stack"), tmp.root.list()!!.toList())

        val late = tmp.root.resolve("late.stack")
        // A 50 ms deadline against a 10 s sleep forces TIMED_OUT.
        val slow = CaptureDeadline.run(CaptureDeadline.AtomicFileJob(late) { it.writeText("x"); Thread.sleep(10_000) }, 50)
        assertEquals(CaptureDeadline.Outcome.TIMED_OUT, slow.outcome)
        assertFalse(late.exists())

        // A timed-out job that runs on past its deadline leaves the next capture of its target alone.
        val again = tmp.root.resolve("again.stack")
        val nextWrote = CountDownLatch(1)
        // This stale job spins until the next capture has written its data, so the two jobs
        // overlap on the same target.
        val stale = CaptureDeadline.run(CaptureDeadline.AtomicFileJob(again) {
            it.writeText("stale")
            while (nextWrote.count > 0) Thread.yield()
        }, 50)
        assertEquals(CaptureDeadline.Outcome.TIMED_OUT, stale.outcome)
        // The sleep keeps this job running after its write, giving the stale job time to finish
        // while this capture is still in flight.
        val next = CaptureDeadline.run(CaptureDeadline.AtomicFileJob(again) { it.writeText("next"); nextWrote.countDown(); Thread.sleep(300) }, 5000)
        assertEquals(CaptureDeadline.Outcome.COMPLETED, next.outcome)
        // The target holds "next", so the late stale job did not replace it.
        assertEquals("next", again.readText())

        // A job that writes nothing fails, and no file is published.
        val empty = tmp.root.resolve("empty.stack")
        val failed = CaptureDeadline.run(CaptureDeadline.AtomicFileJob(empty) { }, 5000)
        assertEquals(CaptureDeadline.Outcome.FAILED, failed.outcome)
        assertTrue(failed.error is IOException)
        assertFalse(empty.exists())
    }
}
