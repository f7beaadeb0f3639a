package com.galnero.unity

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import com.unity3d.player.UnityPlayerActivity
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import org.json.JSONObject

open class GalneroUnityPlayerActivity : UnityPlayerActivity() {

    /**
     * Entry describing a deferred ContentProvider that is initialized
     * during [initializeDeferredProviders].
     *
     * @property className The fully-qualified class name of the ContentProvider
     * @property authority A unique authority string (e.g. "com.example.app.provider")
     * @property initOrder Optional ordering hint (higher values initialised first)
     */
    data class DeferredProviderEntry(
        val className: String,
        val authority: String,
        val initOrder: Int = 0
    )

    companion object {
        private const val TAG = "GalneroActivity"

        /**
         * Threads without a Looper have a null myLooper, so this returns false on them.
         */
        fun isMainThread(): Boolean {
            return Looper.myLooper() == Looper.getMainLooper()
        }

        /**
         * One slot shared by every share call, so each new share replaces the previous callback.
         * Only the path-based shareVideo assigns it under a lock.
         */
        var linkCallback: ShareCallback? = null
        /**
         * Set when this class is initialized. nanoTime has an arbitrary origin, so only
         * differences from this value are meaningful, not the value itself.
         */
        val startupTimestamp = System.nanoTime()

        fun shareLink(activity: Activity, subject: String, link: String, callback: ShareCallback) {
            linkCallback = callback
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, link)
                putExtra(Intent.EXTRA_SUBJECT, subject)
                type = "text/plain"
                putExtra("shared_link", link)
            }

            val flags: Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE

            // Every share path uses request code 100 and the same receiver Intent, so they all
            // resolve to one PendingIntent; FLAG_UPDATE_CURRENT reuses it, and FLAG_MUTABLE lets
            // the chooser add the chosen component to it when it fires.
            val onShare = PendingIntent.getBroadcast(activity, 100, Intent(activity, ShareIntentReceiver::class.java), flags)
            // A null title lets the system use its default chooser title.
            val shareIntent = Intent.createChooser(sendIntent, null, onShare.intentSender)
            activity.startActivity(shareIntent)
        }

        // Assumes `imagePath` refers to a file within the app's dedicated
        // cache, or within the first cache folder defined in `file_paths.xml`
        fun shareImage(activity: Activity, imagePath: String, subject: String, text: String, callback: ShareCallback) {
            linkCallback = callback
            val context = activity.applicationContext
            Log.i("GalneroVerse", "received request to share image at $imagePath")

            val packageName: String = context.packageName
            lateinit var file: File

            try {
                // Building a File does not touch the filesystem, so a missing file is not detected
                // here.
                file = File(imagePath)
            }
            catch (ex: Throwable) {
                Log.e("GalneroVerse", "exception trying to create file descriptor for path $imagePath", ex)
                throw Exception("exception trying to create file descriptor for path $imagePath", ex)
            }

            lateinit var uri: Uri

            try {
                // The authority must match the FileProvider declared in the manifest.
                // getUriForFile throws when the file lies outside the configured paths.
                uri = FileProvider.getUriForFile(context, "$packageName.fileprovider", file)
            }
            catch (ex: Throwable) {
                Log.e("GalneroVerse", "exception trying to create uri for file $file in path $imagePath", ex)
                throw Exception("exception trying to create uri for file in path $imagePath", ex)
            }

            val intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, text)
                putExtra(Intent.EXTRA_TITLE, subject)
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra("shared_link", text)
                type = "image/*"
                // The read grant applies to URIs in the ClipData, which lets the app picked in the
                // chooser open the stream.
                clipData = ClipData.newUri(context.contentResolver, subject, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE

            val onShare = PendingIntent.getBroadcast(activity, 100, Intent(activity, ShareIntentReceiver::class.java), flags)

            // The subject doubles as the chooser title.
            val shareIntent = Intent.createChooser(intent, subject, onShare.intentSender)
            activity.startActivity(shareIntent)
        }
    }

    /**
     * Override in subclasses to provide SDK-specific deferred providers.
     * Called during [initializeDeferredProviders] to get the list of providers
     * to initialize.
     */
    open fun getDeferredProviders(): List<DeferredProviderEntry> = emptyList()

    /**
     * Initializes all deferred ContentProviders in priority order on the
     * calling thread.
     *
     * Providers are initialized in descending initOrder so that dependency
     * providers (e.g. analytics) are ready before the ones that depend on them.
     */
    fun initializeDeferredProviders() {
        Log.i(TAG, "initializeDeferredProviders called on thread ${Thread.currentThread().name}")

        val startTime = System.currentTimeMillis()
        val providers = getDeferredProviders()

        if (providers.isEmpty()) {
            Log.i(TAG, "No deferred providers to initialize")
            return
        }

        // Sort by initOrder descending (higher priority first)
        val sorted = providers.sortedByDescending { it.initOrder }
        Log.i(TAG, "Initializing ${sorted.size} deferred providers (sorted by initOrder descending)")

        var successCount = 0
        var failCount = 0

        sorted.forEachIndexed { index, entry ->
            val providerStart = System.currentTimeMillis()
            val total = sorted.size
            val className = entry.className
            val initOrder = entry.initOrder
            val authority = entry.authority

            try {
                // The index is zero-based, so three providers log as [0/3] through [2/3].
                Log.d(TAG, "[$index/$total] Initializing $className (initOrder=$initOrder, authority=$authority)")
                // This needs a no-argument constructor and a ContentProvider subclass. A wrong
                // type or an inaccessible constructor is caught below as an Exception, but Errors
                // such as NoClassDefFoundError are not caught and end the loop.
                val providerClass = Class.forName(entry.className)
                val constructor = providerClass.getDeclaredConstructor()
                val provider = constructor.newInstance() as ContentProvider

                val info = ProviderInfo()
                info.authority = entry.authority
                // attachInfo runs the provider's onCreate, so its startup work happens here on the
                // calling thread.
                provider.attachInfo(applicationContext, info)

                val elapsed = System.currentTimeMillis() - providerStart
                Log.i(TAG, "[$index/${sorted.size}] Initialized ${entry.className} in ${elapsed}ms")
                successCount++
            } catch (e: ClassNotFoundException) {
                // SDK may not be included in this build configuration; that's OK
                Log.w(TAG, "[$index/${sorted.size}] Provider class not found: ${entry.className} — SDK may not be included")
                // A missing class is counted as a failure, not skipped.
                failCount++
            } catch (e: Exception) {
                val elapsed = System.currentTimeMillis() - providerStart
                Log.e(TAG, "[$index/${sorted.size}] Failed to initialize ${entry.className} after ${elapsed}ms", e)
                failCount++
            }
        }

        val totalTime = System.currentTimeMillis() - startTime
        Log.i(TAG, "Deferred provider initialization complete: $successCount succeeded, $failCount failed, total ${totalTime}ms")
    }

    /**
     * Returns the absolute path to this application's internal cache directory.
     * This directory is backed by the app's internal storage and does not require
     * runtime storage permissions. Files here are accessible only to this app.
     */
    fun getInternalCacheDir(): String = cacheDir.absolutePath

    /**
     * Returns the startup timestamp and the uptime, both in milliseconds.
     * Both values come from [System.nanoTime] which is monotonic and
     * unaffected by wall-clock changes.
     */
    fun getApplicationTiming(): JSONObject {
        // Integer division truncates to whole milliseconds. For example, a start of 5_000_000_000
        // ns and a current 7_500_600_000 ns give startupTimestamp 5000 and upTime 2500.
        return JSONObject(mapOf(
            "startupTimestamp" to (startupTimestamp / 1_000_000),  // convert to ms
            "upTime" to ((System.nanoTime() - startupTimestamp) / 1_000_000)
        ))
    }

    fun shareLink(subject: String, link: String, callback: ShareCallback) {
        shareLink(this, subject, link, callback)
    }

    // Assumes `imagePath` refers to a file within the app's dedicated
    // cache, or within the first cache folder defined in `file_paths.xml`
    fun shareImage(imagePath: String, subject: String, text: String, callback: ShareCallback) {
        shareImage(this, imagePath, subject, text, callback)
    }

    fun saveVideoToPublicStorage(sourceFilePath: String, filename: String) {
        // 1. Define Content Values for the MediaStore entry
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, filename)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4") // Must match the file type
            // RELATIVE_PATH only exists on API 29 and later.
            put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES) // Target the Movies directory
        }

        // 2. Insert the record into the MediaStore
        val itemUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)

        try {
            if (itemUri != null) {
                // 3. Open a stream to the URI and copy the file
                contentResolver.openOutputStream(itemUri).use { outputStream ->
                    FileInputStream(File(sourceFilePath)).use { inputStream ->
                        inputStream.copyTo(outputStream!!)
                    }
                }
            } else {
                throw IOException("Failed to create new MediaStore record.")
            }
        } catch (e: IOException) {
            // A failed insert or copy leaves no empty record behind, and the caller gets the error.
            e.printStackTrace()
            if (itemUri != null) contentResolver.delete(itemUri, null, null)
            throw e
        }
    }

    private fun shareVideo(subject: String, videoUri: Uri, text: String, callback: ShareCallback) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, videoUri)
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            type = "video/mp4"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val flags: Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE

        // This uses the same request code and receiver as the other share paths, so it updates the
        // same PendingIntent.
        val onShare = PendingIntent.getBroadcast(this, 100, Intent(this, ShareIntentReceiver::class.java), flags)
        val shareIntent = Intent.createChooser(sendIntent, subject, onShare.intentSender)
        startActivity(shareIntent)
    }

    fun shareClip(subject: String, uri: String, text: String, callback: ShareCallback) {
        linkCallback = callback
        val videoUri = uri.toUri()
        shareVideo(subject, videoUri, text, callback)
    }

    // Shares the "adminClip" clip; `path` is only checked by creating a File for it
    fun shareVideo(subject: String, path: String, text: String, callback: ShareCallback) {
        // This locks on the companion, the object that holds linkCallback. The other share paths
        // assign it without this lock.
        synchronized(Companion) {
            if (linkCallback !== null) {
                Log.w("GalneroVerse", "a share link callback is already assigned; will override it")
            }
            linkCallback = callback
            val context = this
            Log.i("GalneroVerse", "received request to share file at $path")

            val packageName: String = context.packageName
            lateinit var file: File

            try {
                file = File(path)
            }
            catch (ex: Throwable) {
                Log.e("GalneroVerse", "exception trying to create file descriptor for path $path", ex)
                throw Exception("exception trying to create file descriptor for path $path", ex)
            }

            val uri = EncodingSession.uriFromClipName(
                this,
                "adminClip",
                false
            )
            Log.i("GalneroVerse", "sharing video from uri $uri")
            shareVideo(subject, uri, text, callback)
        }
    }

    // Return audio encoders, one entry per supported `audio/` mime type
    fun enumAudioCodecs(): Array<AudioCodecInfo> {
        val numberCodecs: Int
        val codecInfos: List<MediaCodecInfo>
        try {
            numberCodecs = MediaCodecList.getCodecCount()
            // The range 0..<numberCodecs covers indexes 0 to numberCodecs - 1. Decoders are
            // dropped, and with no encoders the result is empty.
            codecInfos = (0..<numberCodecs).map { MediaCodecList.getCodecInfoAt(it) }
                .filter { it.isEncoder }
        }
        catch (e: Exception) {
            throw Exception("exception retrieving audio encoders", e)
        }

        // A codec that supports two audio types produces two entries with the same codecInfo.
        return codecInfos.flatMap { codecInfo ->
            codecInfo.supportedTypes.filter { type -> type.startsWith("audio/") }
                .map { type -> AudioCodecInfo(mimeType = type, codecInfo = codecInfo) }
        }.toTypedArray()
    }

    // Return video encoders, one entry per supported `video/` mime type
    fun enumVideoCodecs(): Array<VideoCodecInfo> {
        val numberCodecs: Int
        val codecInfos: List<MediaCodecInfo>
        try {
            numberCodecs = MediaCodecList.getCodecCount()
            codecInfos = (0..<numberCodecs).map { MediaCodecList.getCodecInfoAt(it) }
                .filter { it.isEncoder }
        }
        catch (e: Exception) {
            throw Exception("exception retrieving video encoders", e)
        }

        return codecInfos.flatMap { codecInfo ->
            codecInfo.supportedTypes.filter { type -> type.startsWith("video/") }
                .map { mimeType ->
                    try {
                        VideoCodecInfo(mimeType = mimeType, codecInfo = codecInfo)
                    }
                    catch (e: Exception) {
                        // A failure while building one entry aborts the whole enumeration, and the
                        // wrapped message names the mime type.
                        throw Exception("exception getting color format names for $mimeType", e)
                    }
                }
        }.toTypedArray()
    }

    fun getGameClipEncoder(codec: String, bitRate: Int, width: Int, height: Int): GameClipEncoder {
        Log.d("GalneroVerse", "returning a game clip encoder with width, height: $width, $height")
        return GameClipEncoder.createWithBuffer(this, codec, bitRate, width, height)
    }

}
