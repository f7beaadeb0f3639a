/*
 * Records clips through GalneroUnityPlayerActivity.getGameClipEncoder on Robolectric's MediaCodec
 * shadow. The registered AVC encoder copies each input buffer to its output, so a finished file's
 * bytes must equal its converted frames laid end to end. A provider registered as "media" returns
 * no row on insert, so sessions fall back to a file in cacheDir. The tests cover an async session
 * fed by a FrameProvider and a sync session fed by encodeFrame. A last test checks the colour
 * conversion tables on a hand-computed 4x2 frame.
 */
package com.galnero.unity

import android.content.ContentProvider
import android.content.ContentValues
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import com.google.android.gms.tasks.Task
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Records clips from the game activity's encoder on Robolectric's codec (it copies input to output) and muxer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClipEncodingTest.CallbackAfterConfigureCodec::class])
class ClipEncodingTest {
    /** ShadowMediaCodec fixes async mode at configure(); a real codec takes the callback until start(), as the session sets it. */
    @Implements(MediaCodec::class)
    class CallbackAfterConfigureCodec : ShadowMediaCodec() {
        @Implementation
        override fun native_setCallback(callback: MediaCodec.Callback?) {
            super.native_setCallback(callback)
            // Sets the shadow's private isAsync flag from the callback, so async mode follows
            // setCallback rather than configure; passing null switches it back.
            ReflectionHelpers.setField(this, "isAsync", callback != null)
        }
    }

    /** MediaStore that gives no row, so a session falls back to a cache file (MediaMuxer's path constructor). */
    class NoMediaStore : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    /**
     * A 16x16 frame: 1024 bytes at four bytes per pixel, 384 bytes as YUV420.
     */
    private val w = 16
    private val h = 16
    /**
     * Built when each test instance is created, before codec() registers the encoder.
     */
    private val activity = Robolectric.buildActivity(GalneroUnityPlayerActivity::class.java).setup().get()
    private val looper = shadowOf(Looper.getMainLooper())

    @Before
    fun codec() {
        val mime = MediaFormat.MIMETYPE_VIDEO_AVC
        // The only encoder offered accepts YUV420Planar alone, so RGBA and ARGB frames have to be
        // converted to planar YUV, which the expected bytes assume.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Planar)).build()).build())
        // Both buffer sizes are w*h*4 = 1024 bytes, enough for one 16x16 RGBA frame; the lambda
        // copies input bytes unchanged into the output.
        ShadowMediaCodec.addEncoder(mime, ShadowMediaCodec.CodecConfig(w * h * 4, w * h * 4) { input, output -> output.put(input) })
        Robolectric.setupContentProvider(NoMediaStore::class.java, "media")
    }

    private fun encoder() = activity.getGameClipEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, 64000, w, h)

    /**
     * Repeats the given bytes over w*h pixels; solid(255, 0, 0, 255) gives 1024 bytes of opaque
     * red RGBA, and solid(1) gives 256 bytes.
     */
    private fun solid(vararg px: Int) = ByteArray(w * h * px.size) { px[it % px.size].toByte() }

    /**
     * Drains the looper once, then requires the task to have completed; it does not wait any
     * longer.
     */
    private fun <T> result(task: Task<T>): T {
        looper.idle()
        assertTrue(task.isComplete)
        return task.result
    }

    private fun recordAsync(name: String, format: String, frames: List<ByteArray>): GameClip {
        // Frames are stamped 33_333 apart starting at 0, with that same value as their duration.
        val queue = ArrayDeque(frames.mapIndexed { i, f -> UnityFrame(f, i * 33_333L, 33_333L, format) })
        val session = encoder().startAsyncEncoding(object : FrameProvider {
            // removeFirst throws on an empty queue, and lastFrame throws outright, so any extra or
            // unexpected pull fails the test.
            override fun nextFrame() = queue.removeFirst()
            override fun lastFrame() = throw UnsupportedOperationException()
            override fun waitForNextFrame() = nextFrame()
        }, name, true)
        // Runs main-looper tasks one at a time until the session has taken every queued frame.
        while (queue.isNotEmpty()) looper.runOneTask()
        return result(session.stop())!!
    }

    @Test
    fun asyncSessionsMuxRgbaAndYuvFrames() {
        val rgba = listOf(solid(255, 0, 0, 255), solid(0, 0, 255, 255), solid(0, 255, 0, 255))
        val clip = recordAsync("rgbaClip", "Unity_R8B8G8A8_UNorm", rgba)
        // With no MediaStore row, the clip is written to cacheDir as name plus ".mp4".
        assertEquals(File(activity.cacheDir, "rgbaClip.mp4").path, clip.fullPath)
        val yuv = rgba.map { ColorFormatConversions.rgba32ToYuv420Planar(it, w, h) }
        // Each RGBA frame is converted to planar YUV, and the copying codec makes the file their
        // concatenation.
        assertArrayEquals(yuv.reduce { a, b -> a + b }, File(clip.fullPath).readBytes())

        // Planar frames of w*h*3/2 = 384 bytes are muxed as they are, with no conversion.
        val planar = listOf(ByteArray(w * h * 3 / 2) { 10 }, ByteArray(w * h * 3 / 2) { 20 })
        val yuvClip = recordAsync("yuvClip", "YUV420Planar", planar)
        assertEquals("yuvClip.mp4", yuvClip.localPath)
        assertArrayEquals(planar[0] + planar[1], File(yuvClip.fullPath).readBytes())
    }

    @Test
    fun syncSessionMuxesArgbFramesAndRefusesUnconvertibleOnes() {
        val session = encoder().startSyncEncoding("syncClip", true)
        val argb = solid(255, 255, 0, 0)
        assertTrue(session.encodeFrame(argb, CodecCapabilities.COLOR_Format32bitARGB8888, 0))
        // Colour format 1 has no conversion to the encoder's format, so the frame is refused and
        // leaves no bytes in the file.
        assertFalse(session.encodeFrame(solid(1), 1, 33_333))
        assertTrue(session.encodeFrame(argb, CodecCapabilities.COLOR_Format32bitARGB8888, 66_666))
        val clip = result(session.stop())!!
        val yuv = ColorFormatConversions.argb32ToYuv420Planar(argb, w, h)
        // Only the two accepted ARGB frames appear, each converted once.
        assertArrayEquals(yuv + yuv, File(clip.fullPath).readBytes())
    }

    @Test
    fun conversionsGiveKnownYuv() {
        // 4x2 frame: red, green, blue, black / four black; U and V come from (0,0) red and (2,0) blue.
        val rgb = listOf(255, 0, 0, 0, 255, 0, 0, 0, 255) + List(15) { 0 }
        // RGBA appends an alpha of 255 to each pixel; the ARGB line below puts it first.
        val rgba = rgb.chunked(3).flatMap { it + 255 }.map { it.toByte() }.toByteArray()
        val argb = rgb.chunked(3).flatMap { listOf(255) + it }.map { it.toByte() }.toByteArray()
        val y = listOf(76, 149, 29, 0, 0, 0, 0, 0)
        // After the 8 Y bytes come 4 chroma bytes for the two chroma samples: planar stores U0 U1
        // V0 V1 (90, 239, 255, 102), and semi-planar interleaves the same values as U0 V0 U1 V1
        // (90, 255, 239, 102).
        val expected = mapOf(
            CodecCapabilities.COLOR_FormatYUV420Planar to y + listOf(90, 239, 255, 102),
            CodecCapabilities.COLOR_FormatYUV420SemiPlanar to y + listOf(90, 255, 239, 102)
        )
        // ARGB and Unity RGBA input of the same pixels must give identical output for both encoder
        // formats.
        for ((input, frame) in listOf(CodecCapabilities.COLOR_Format32bitARGB8888 to argb, ColorFormats.Unity_R8B8G8A8_UNorm to rgba)) {
            for ((encoderFormat, yuv) in expected) {
                // getConversion returns null for an unsupported pair; the !! turns that into a
                // test failure.
                val out = ColorFormatConversions.getConversion(input, encoderFormat)!!(frame, 4, 2)
                // Bytes are masked to 0..255 so they compare with the unsigned expected values.
                assertEquals("$input -> $encoderFormat", yuv, out.map { it.toInt() and 0xFF })
            }
        }
    }
}
