package com.galnero.unity

import android.content.Context
import android.media.MediaCodec
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Encodes frames that the caller pushes one at a time, on the caller's thread, and muxes the
 * output into a clip.
 */
class SyncEncodingSession(
    gameClipEncoder: GameClipEncoder,
    context: Context,
    clipName: String,
    overwrite: Boolean
) : EncodingSession(gameClipEncoder, context, clipName, overwrite) {

    private val bufferInfo = MediaCodec.BufferInfo()
    private var trackIndex = -1
    private var samplesWritten = 0
    private var idlePolls = 0

    init {
        gameClipEncoder.encoder.start()
    }

    /**
     * Pushes one frame, then writes whatever output the codec has ready. Returns false when no
     * input buffer was free within the timeout or the frame was refused.
     */
    fun encodeFrame(imageData: ByteArray, colorFormat: Int, presentationTimeUs: Long): Boolean {
        val index = gameClipEncoder.encoder.dequeueInputBuffer(TIMEOUT_US)
        if (index < 0) {
            return false
        }
        val pushed = pushFrame(imageData, index, presentationTimeUs, colorFormat)
        if (!pushed) {
            gameClipEncoder.releaseBuffer(index)
        }
        drain(false)
        return pushed
    }

    /**
     * Signals the end of the stream and writes the rest of the output; yields the clip, or null
     * when no frame came out of the codec (the muxer, never started, is then only released).
     */
    override fun stop(): Task<GameClip?> {
        return try {
            val index = gameClipEncoder.encoder.dequeueInputBuffer(TIMEOUT_US)
            if (index >= 0) {
                pushEOS(index)
                drain(true)
            }
            gameClipEncoder.encoder.stop()
            if (samplesWritten < 1) {
                muxer.release()
                Tasks.forResult(null)
            } else {
                stopMuxer()
                releaseMuxer()
                Tasks.forResult(GameClip(clipFilename, uri.path!!, clipName, uri.toString()))
            }
        } catch (ex: Throwable) {
            Log.e("GalneroVerse", "failed to end recording", ex)
            Tasks.forException(Exception("exception trying to end recording", ex))
        }
    }

    /**
     * Writes the codec's ready output. The track is added, and the muxer started, with the first
     * sample, as a muxer with no samples cannot be stopped.
     */
    private fun drain(untilEndOfStream: Boolean) {
        val codec = gameClipEncoder.encoder
        while (true) {
            val index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
            if (index >= 0) {
                val endOfStream = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                val buffer = codec.getOutputBuffer(index)
                if (buffer != null && bufferInfo.size > 0 && !endOfStream) {
                    if (trackIndex == -1) {
                        trackIndex = addMuxerTrack(codec.outputFormat)
                        startMuxer()
                    }
                    muxer.writeSampleData(trackIndex, buffer, bufferInfo)
                    samplesWritten++
                }
                codec.releaseOutputBuffer(index, false)
                if (endOfStream) {
                    return
                }
            } else if (index != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED &&
                (!untilEndOfStream || index != MediaCodec.INFO_TRY_AGAIN_LATER || ++idlePolls > MAX_IDLE_POLLS)) {
                return
            }
        }
    }

    companion object {
        private const val TIMEOUT_US = 10_000L
        private const val MAX_IDLE_POLLS = 100
    }
}
