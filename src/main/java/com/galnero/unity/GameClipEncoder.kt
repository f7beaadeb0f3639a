/*
 * Wraps one MediaCodec video encoder together with its format, frame size and chosen input color
 * format. createWithBuffer builds the codec, picks the first preferred YUV420 layout the codec
 * supports, sets bit rate, frame rate and key-frame interval, and returns a BufferGameClipEncoder.
 * A start method configures the codec and opens an async or sync encoding session. That session
 * pushes frames through the abstract buffer methods that subclasses implement. release frees the
 * codec once encoding is over.
 */
package com.galnero.unity

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log

abstract class GameClipEncoder(
    val context: Context, val encoder: MediaCodec,
    val mediaFormat: MediaFormat,
    val width: Int,
    val height: Int,
    val encoderColorFormat: Int
) {
    companion object {
        /**
         * Array order is the order of preference: planar is chosen over semi-planar when the codec
         * lists both.
         */
        private val PreferredFormats = arrayOf(
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
        )

        fun getPreferredFormats(): Array<Int> {
            return PreferredFormats
        }

        fun createWithBuffer(
            context: Context,
            type: String,
            bitRate: Int,
            width: Int,
            height: Int
        ): GameClipEncoder {
            val encoder = MediaCodec.createEncoderByType(type)
            val capabilities: MediaCodecInfo.CodecCapabilities = encoder.codecInfo.getCapabilitiesForType(type)
            // Stays null when the codec lists neither preferred format, and then creation fails
            // with an exception; the codec is released on each such failure.
            var selectedFormat: Int? = null
            for (format in getPreferredFormats()) {
                if (capabilities.colorFormats.contains(format)) {
                    selectedFormat = format
                    break
                }
            }
            if (selectedFormat == null) {
                encoder.release()
                throw Exception("could not find a valid color format for $type")
            }
            val mediaFormat: MediaFormat
            try {
                // Argument errors here are rethrown as a plain Exception that keeps the cause, so
                // callers catch a single type.
                mediaFormat = MediaFormat.createVideoFormat(
                    type,
                    /* width = */width,
                    /* height = */height
                ).apply {
                    setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                    setInteger(MediaFormat.KEY_FRAME_RATE, FRAMERATE)
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, selectedFormat)
                    // KEY_I_FRAME_INTERVAL is in seconds, so a value of 2 at 30 frames per second
                    // asks for a key frame about every 60 frames.
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEYFRAME_INTERVAL)
                }
            } catch (e: Throwable) {
                // exception: illegal argument
                encoder.release()
                throw Exception("failed to build format object (illegal arguments?): " + e.message, e)
            }
            Log.d("GalneroVerse", "checking if format supported")
            // Runs a second check against the full format, beyond the color-format lookup, before
            // any encoder object is returned.
            if (!ColorFormats.isFormatSupported(encoder, mediaFormat)) {
                encoder.release()
                throw Exception("format is not supported (check log)")
            }
            val output =
                BufferGameClipEncoder(context, encoder, mediaFormat, selectedFormat, width, height)
            Log.i(
                "GalneroVerse",
                "created GameClipEncoder with color format " + ColorFormats.AndroidColorFormats[selectedFormat]
            )
            return output
        }

        // settings for the video encoding
        const val KEYFRAME_INTERVAL = 2
        const val FRAMERATE = 30
        const val defaultClipName = "gameClip"
    }

    /**
     * Must run while the codec is still unconfigured; both start methods call it before building
     * their session.
     */
    fun configure() {
        Log.d("GalneroVerse", "configuring the encoder")
        try {
            encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        } catch (e: Throwable) {
            // exception: illegal state (technically) / illegal argument (if codec not supported)
            throw Exception("exception trying to configure the encoder", e)
        }
        Log.d("GalneroVerse", "encoder configured")
    }

    abstract fun pushBlankBuffer(inputBufferIndex: Int, frameTimeUS: Long)
    abstract fun pushBuffer(
        imageData: ByteArray,
        inputBufferIndex: Int,
        frameTimeUS: Long,
        imageColorFormat: Int
    )

    abstract fun releaseBuffer(inputBufferIndex: Int)

    /**
     * A null clipName falls back to defaultClipName, so the output becomes "gameClip.mp4"; the
     * overwrite flag is passed on to the session.
     */
    fun startAsyncEncoding(frameProvider: FrameProvider, clipName: String?, overwrite: Boolean): AsyncEncodingSession {
        configure()
        return AsyncEncodingSession(this, context, frameProvider, clipName ?: defaultClipName, overwrite)
    }

    fun startSyncEncoding(clipName: String?, overwrite: Boolean): SyncEncodingSession {
        configure()
        return SyncEncodingSession(this, context, clipName ?: defaultClipName, overwrite)
    }

    /**
     * Releases only the codec; the muxer is managed by the session.
     */
    fun release() {
        encoder.release()
    }

    /**
     * returns the input color format
     *
     * @return the input color format
     */
    val inputColorFormat: String
        get() = ColorFormats.AndroidColorFormats[encoderColorFormat] ?: "<UNKNOWN>"
}
