/*
 * Tests GalneroUnityPlayerActivity through a TestActivity subclass whose deferred providers the
 * test can set. The share methods open a chooser. ShareIntentReceiver, fed an
 * EXTRA_CHOSEN_COMPONENT by pick(), reports the chosen component to the ShareCallback. Other tests
 * cover copying a video into MediaStore's Movies folder, application timing and the cache path,
 * and the start order and failure count of deferred providers. The last test checks encoder
 * listing with colour format names.
 */
package com.galnero.unity

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class GalneroUnityPlayerActivityTest {
    /**
     * A new activity is built before each test in setUp.
     */
    private lateinit var activity: TestActivity
    /**
     * Collects each target passed to the callback, which for a picked component is its flattened
     * "package/class" string.
     */
    private val chosen = mutableListOf<String?>()
    private val callback = object : ShareCallback {
        override fun onShareTargetChosen(target: String?) {
            chosen.add(target)
        }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
    }

    /** Opens the chooser that the activity started and returns the intent it wraps. */
    private fun sharedIntent(): Intent {
        // nextStartedActivity removes the intent it returns, so each call reads the next started
        // activity; shareClipAndAdminClip calls this twice to get two chooser intents.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    private fun pick(packageName: String) {
        // Calls the receiver directly with the component the chooser would report, in place of a
        // user's pick.
        ShareIntentReceiver().onReceive(
            activity,
            Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName(packageName, "$packageName.Share"))
        )
    }

    @Test
    fun shareLinkOpensChooserAndReportsPickedApp() {
        // The link must appear both as EXTRA_TEXT and under the "shared_link" extra.
        activity.shareLink("subject", "https://game.example/invite", callback)
        val send = sharedIntent()
        assertEquals("https://game.example/invite", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("https://game.example/invite", send.getStringExtra("shared_link"))
        pick("com.chat")
        assertEquals(listOf<String?>("com.chat/com.chat.Share"), chosen)
    }

    @Test
    fun shareImageFromCacheOnly() {
        val image = File(activity.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        activity.shareImage(image.path, "subject", "look", callback)
        val send = sharedIntent()
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // An image in cacheDir is shared through the game's FileProvider authority, and reading
        // that URI back gives the file's bytes.
        assertEquals("com.galnero.unity.game.fileprovider", uri.authority)
        assertEquals(listOf(1, 2, 3), activity.contentResolver.openInputStream(uri)!!.readBytes().map { it.toInt() })

        val outside = File(activity.filesDir, "secret.png").apply { writeText("x") }
        // A file in filesDir gets no URI, and the call throws an exception whose message starts
        // with the text checked below.
        val error = assertThrows(Exception::class.java) { activity.shareImage(outside.path, "s", "t", callback) }
        assertTrue(error.message!!.startsWith("exception trying to create uri"))
    }

    @Test
    fun shareClipAndAdminClip() {
        // An existing content URI is passed through to EXTRA_STREAM unchanged.
        activity.shareClip("subject", "content://media/external/video/media/7", "watch", callback)
        @Suppress("DEPRECATION")
        assertEquals("content://media/external/video/media/7", sharedIntent().getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        pick("com.clip")
        assertEquals(listOf<String?>("com.clip/com.clip.Share"), chosen)

        // The path argument appears in none of the checks; the stream is a new MediaStore video
        // URI whose inserted row is named adminClip.mp4.
        activity.shareVideo("subject", "/unused", "watch", callback)
        val send = sharedIntent()
        assertEquals("video/mp4", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()))
        val inserted = shadowOf(activity.contentResolver).insertStatements.last()
        assertEquals("adminClip.mp4", inserted.contentValues.getAsString(MediaStore.Video.Media.DISPLAY_NAME))
    }

    @Test
    fun saveVideoToPublicMovies() {
        // 1000 bytes whose values run 0 to 999 truncated to bytes, so a partial or misordered copy
        // would not match.
        val source = File(activity.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        val written = ByteArrayOutputStream()
        // Robolectric's resolver gives the first insert into the video table id 1, so the copy
        // lands in this stream; the failing call below gets id 2.
        shadowOf(activity.contentResolver).registerOutputStream(
            Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/1"), written
        )
        activity.saveVideoToPublicStorage(source.path, "best.mp4")
        val values: ContentValues = shadowOf(activity.contentResolver).insertStatements.last().contentValues
        assertEquals("best.mp4", values.getAsString(MediaStore.Video.Media.DISPLAY_NAME))
        assertEquals("Movies", values.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        assertTrue(source.readBytes().contentEquals(written.toByteArray()))

        // A missing source fails the call, and the record made for it is deleted.
        assertThrows(IOException::class.java) { activity.saveVideoToPublicStorage(File(activity.cacheDir, "gone.mp4").path, "gone.mp4") }
        // The record inserted for the missing source, id 2, is the only one deleted.
        assertEquals(listOf(Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/2")), shadowOf(activity.contentResolver).deletedUris)
    }

    @Test
    fun timingAndCachePath() {
        val timing = activity.getApplicationTiming()
        // getApplicationTiming reports startupTimestamp divided by 1_000_000.
        assertEquals(GalneroUnityPlayerActivity.startupTimestamp / 1_000_000, timing.getLong("startupTimestamp"))
        assertTrue(timing.getLong("upTime") >= 0)
        assertEquals(activity.cacheDir.absolutePath, activity.getInternalCacheDir())
    }

    @Test
    fun deferredProvidersStartInDescendingOrder() {
        // started lives in a companion object, so it is reset before the providers are started.
        RecordingProvider.started.clear()
        // Priorities 1, 5 and 9; the second field becomes the provider's authority, which
        // RecordingProvider records when onCreate runs.
        activity.providers = listOf(
            GalneroUnityPlayerActivity.DeferredProviderEntry(RecordingProvider::class.java.name, "low", 1),
            GalneroUnityPlayerActivity.DeferredProviderEntry("com.missing.Provider", "missing", 5),
            GalneroUnityPlayerActivity.DeferredProviderEntry(RecordingProvider::class.java.name, "high", 9)
        )
        activity.initializeDeferredProviders()
        // Started highest priority first; the missing class fails to load and is skipped, leaving
        // "high" then "low".
        assertEquals(listOf("high", "low"), RecordingProvider.started)
        // The summary log counts two started and one failed.
        assertTrue(ShadowLog.getLogsForTag("GalneroActivity").any { it.msg.contains("2 succeeded, 1 failed") })
    }

    @Test
    fun listEncodersWithColorFormatNames() {
        fun codec(name: String, mime: String, vararg colors: Int) = MediaCodecInfoBuilder.newBuilder()
            .setName(name).setIsEncoder(true)
            .setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
                    .setIsEncoder(true).setColorFormats(colors).build()
            ).build()
        // An audio encoder with no colour formats, which enumAudioCodecs lists by name and MIME
        // type.
        ShadowMediaCodecList.addCodec(codec("aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC))
        ShadowMediaCodecList.addCodec(
            codec("avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, CodecCapabilities.COLOR_FormatYUV420Planar, 12345)
        )
        val audio = activity.enumAudioCodecs()
        assertEquals(listOf("aac.encoder" to "audio/mp4a-latm"), audio.map { it.name to it.mimeType })
        // Only the AVC encoder is listed as a video codec.
        val video = activity.enumVideoCodecs().single()
        assertEquals("avc.encoder", video.name)
        assertEquals(listOf("COLOR_FormatYUV420Planar", "<12345>"), video.colorFormatNames.toList())
    }

    class TestActivity : GalneroUnityPlayerActivity() {
        var providers: List<DeferredProviderEntry> = emptyList()
        /**
         * Overridden so each test can choose which deferred providers initializeDeferredProviders
         * sees.
         */
        override fun getDeferredProviders() = providers
    }

    class RecordingProvider : ContentProvider() {
        private var authority = ""

        override fun attachInfo(context: android.content.Context?, info: android.content.pm.ProviderInfo?) {
            // The authority is saved before super.attachInfo, because ContentProvider.attachInfo
            // calls onCreate, which records it.
            authority = info!!.authority
            super.attachInfo(context, info)
        }

        override fun onCreate(): Boolean {
            started.add(authority)
            return true
        }

        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

        companion object {
            /**
             * Kept in a companion object so the test can read what provider instances created by
             * the activity recorded.
             */
            val started = mutableListOf<String>()
        }
    }
}
