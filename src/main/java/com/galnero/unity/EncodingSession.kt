/*
 * Holds one MP4 output for a clip while frames pass through the MediaCodec of gameClipEncoder into
 * a MediaMuxer. The output is chosen during construction. On API 26 and up it is a MediaStore item
 * under Movies (API 29+) or a cache file, opened through the content resolver. If no uri or file
 * descriptor is obtained, it falls back to a plain cache-dir file. Subclasses add tracks, then
 * start, stop and release the muxer, and muxerState throws IllegalStateException when a step comes
 * out of turn. Frame and end-of-stream pushes log their exceptions instead of throwing, and stop
 * hands back the finished clip as a Task.
 */
package com.galnero.unity

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.google.android.gms.tasks.Task
import java.io.File

abstract class EncodingSession internal constructor(
    val gameClipEncoder: GameClipEncoder,
    val context: Context,
    val clipName: String,
    overwrite: Boolean
) {
    /**
     * In this class each state is reached by exactly one method: addMuxerTrack gives Initialized,
     * startMuxer gives Started, stopMuxer gives Stopped and releaseMuxer gives Released. Unknown
     * means no track has been added yet.
     */
    enum class MuxerState {
        Unknown,
        Initialized,
        Started,
        Stopped,
        Released
    }

    /**
     * Incremented only after muxer.addTrack returns, so a call that throws leaves the count
     * unchanged.
     */
    protected var numTracks = 0
    protected var muxerState: MuxerState = MuxerState.Unknown
    /**
     * Must stay above muxerPair, because property initializers run in declaration order and
     * initMuxer reads clipFilename; declared later, it would still be null while the muxer is
     * opened.
     */
    val clipFilename: String = "$clipName.mp4"
    /**
     * The muxer is opened inside the constructor, and any exception from opening the output is not
     * caught here, so it aborts construction.
     */
    val muxerPair: Pair<MediaMuxer, Uri> = initMuxer(overwrite)
    val muxer: MediaMuxer = muxerPair.first
    /**
     * When the cache-dir fallback was taken, this is a file uri rather than a MediaStore content
     * uri.
     */
    val uri: Uri = muxerPair.second


    /**
     * opens a media muxer on a file in the cache directory and returns it
     * together with the uri of that file
     */
    private fun initMuxerInCacheDir(): Pair<MediaMuxer, Uri> {
        val tempDir = context.cacheDir
        val path = tempDir.absolutePath + "/" + clipFilename
        val uri = Uri.fromFile(File(path))
        return Pair(MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), uri)
    }

    private fun initMuxer(overwrite: Boolean): Pair<MediaMuxer, Uri> {
        // The MediaMuxer constructor that takes a FileDescriptor exists only from API 26, so
        // content uris can only be written from that level up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("GalneroVerse", "sdk is 26 or higher, will try to write to the media storage")

            // store the encoded video
            val uri = uriFromClipFilename(context, clipFilename, overwrite)
            // Uri.EMPTY is what uriFromClipFilename returns when the MediaStore insert yields
            // null.
            if (uri == Uri.EMPTY) {
                Log.w(
                    "GalneroVerse",
                    "failed to get the uri to the media storage for clip name $clipName - will try to revert to a temp file"
                )
                // failed to get an uri - try to write in the cache dir
                return initMuxerInCacheDir()
            }

            // we now have a uri to write to - try to open that file
            val resolver = context.contentResolver
            // A FileNotFoundException thrown by openFileDescriptor is not caught and escapes the
            // constructor; only a null result leads to the fallback.
            val pfd = resolver.openFileDescriptor(uri, "w")
            if (pfd == null) {
                Log.w(
                    "GalneroVerse",
                    "failed to open a file descriptor for $uri - will try to revert to a temp file"
                )
                // failed - write to the temp file
                return initMuxerInCacheDir()
            }
            val fd = pfd.fileDescriptor
            Log.i("GalneroVerse", "writing to $uri in the media storage")
            // The muxer keeps its own copy of the descriptor, so the parcel's is closed once the
            // muxer is made.
            return Pair<MediaMuxer, Uri>(
                pfd.use { MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) },
                uri
            )
        } else {
            // don't have write access to storage, open a media muxer on the cache dir
            return initMuxerInCacheDir();
        }
    }

    /**
     * Initialized is only reached through addMuxerTrack, so starting a muxer that has no tracks
     * throws.
     */
    protected fun startMuxer() {
        if (muxerState != MuxerState.Initialized) {
            throw IllegalStateException("muxer should be in Initialized state before starting, but is in $muxerState instead")
        }
        muxer.start()
        muxerState = MuxerState.Started
    }

    fun stopMuxer() {
        if (muxerState != MuxerState.Started) {
            throw IllegalStateException("muxer should be in Started state before stopping, but is in $muxerState instead")
        }
        muxer.stop()
        muxerState = MuxerState.Stopped
    }

    /**
     * Only a stopped muxer can be released here, so a muxer that was never started cannot go
     * through this method.
     */
    fun releaseMuxer() {
        if (muxerState != MuxerState.Stopped) {
            throw IllegalStateException("muxer should be in Stopped state before releasing, but is in $muxerState instead")
        }
        muxer.release()
        muxerState = MuxerState.Released
    }

    /**
     * Tracks can only be added before start; the first call moves Unknown to Initialized and later
     * calls keep it there. The returned index identifies the track in later muxer writes.
     */
    protected fun addMuxerTrack(format: MediaFormat): Int {
        if (muxerState != MuxerState.Initialized && muxerState != MuxerState.Unknown) {
            throw IllegalStateException("muxer should be in Unknown or Initialized state when adding a track, but is in $muxerState instead")
        }
        val track = muxer.addTrack(format)
        numTracks++
        muxerState = MuxerState.Initialized
        return track
    }

    /**
     * The index must be an input buffer index obtained from the encoder. Queuing a zero-length
     * buffer with the end-of-stream flag tells the codec that input is finished. Failures are only
     * logged, so the caller cannot see them.
     */
    fun pushEOS(index: Int) {
        try {
            if (gameClipEncoder.encoder.getInputBuffer(index) == null) {
                Log.e("GalneroVerse", "failed to obtain buffer $index - cannot stop")
                return
            }
            Log.i("GalneroVerse", "pushing EOS signal")
            gameClipEncoder.encoder.queueInputBuffer(
                index,
                0,
                0,
                0,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM
            )
        } catch (e: Throwable) {
            // got an exception - invalid argument? probably buffer too small or already freed
            Log.e("GalneroVerse", "exception trying to push EOS", e)
        }
    }

    /**
     * Returns true only if the subclass push returned normally; any Throwable, errors included,
     * gives false.
     */
    protected fun pushEmptyFrame(inputBufferIndex: Int, frameTimeUS: Long): Boolean {
        try {
            gameClipEncoder.pushBlankBuffer(inputBufferIndex, frameTimeUS)
            return true
        } catch (e: Throwable) {
            // got an exception - invalid argument? probably buffer too small or already freed
            Log.e("GalneroVerse", "exception trying to push empty frame", e)
            return false
        }
    }

    /**
     * colorFormat describes imageData and is passed on as the image color format, separate from
     * the encoder's own input format.
     */
    protected fun pushFrame(
        imageData: ByteArray,
        inputBufferIndex: Int,
        presentationTimeUs: Long,
        colorFormat: Int
    ): Boolean {
        try {
            gameClipEncoder.pushBuffer(imageData, inputBufferIndex, presentationTimeUs, colorFormat)
            return true
        } catch (e: Throwable) {
            // got an exception - invalid argument? probably buffer too small or already freed
            Log.e("GalneroVerse", "exception trying to push frame", e)
            return false;
        }
    }

    abstract fun stop(): Task<GameClip?>

    companion object {
        /**
         * returns the URI to use for a given clip name
         *
         * @param context     the Android context (usually the current activity)
         * @param clipName    the desired clip name
         * @param overwrite   if true, will overwrite any existing content with the same name
         * @return a Uri for that clip name
         */
        fun uriFromClipName(context: Context, clipName: String, overwrite: Boolean): Uri {
            // Appends the same ".mp4" suffix as clipFilename, so "gameClip" maps to the same
            // "gameClip.mp4" entry a session would write.
            return uriFromClipFilename(context, "$clipName.mp4", overwrite);
        }

        private fun uriFromClipFilename(context: Context, clipFilename: String, overwrite: Boolean): Uri {
            val uri: Uri
            val resolver = context.contentResolver
            // The RELATIVE_PATH column exists only from API 29, which is why the MediaStore branch
            // starts there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Find all video files on the primary external storage device.
                val videoCollection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

                if (overwrite) {
                    // try to remove any video with the same name - we do this wil API 29+ only
                    val selection =
                        MediaStore.Video.Media.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "='" + Environment.DIRECTORY_MOVIES + "/'"
                    val selectionArgs = arrayOf<String>(clipFilename)

                    resolver.query(
                        videoCollection,
                        arrayOf(MediaStore.Video.Media._ID),
                        selection,
                        selectionArgs,
                        null
                    )?.use { c ->
                        if (c.moveToFirst()) {
                            val id =
                                c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                            val contentUri: Uri = ContentUris.withAppendedId(videoCollection, id)
                            // delete the media item
                            resolver.delete(contentUri, null, null);
                        }
                    }
                }

                // Uses the same name and relative path that the overwrite query matches, so a
                // later overwrite of this clip name finds this row.
                val videoDetails = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, clipFilename)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                }
                // A null insert result becomes Uri.EMPTY, which initMuxer treats as failure and
                // answers with the cache-dir fallback.
                uri = resolver.insert(videoCollection, videoDetails) ?: Uri.EMPTY
            } else {
                // below API 29: saving to the cache dir
                val filePath = context.cacheDir.absolutePath + "/" + clipFilename
                val file = File(filePath)
                // Without overwrite an existing cache file is kept, and the returned uri still
                // points at it.
                if (overwrite && file.exists()) {
                    file.delete()
                }
                uri = Uri.fromFile(file);
            }
            return uri
        }
    }
}
