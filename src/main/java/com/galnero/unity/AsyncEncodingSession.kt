/*
 * Runs a video encoder in asynchronous mode, feeding it frames from a provider and writing its
 * encoded output to a muxer. The constructor registers the codec callback and starts the encoder,
 * so encoding is under way once construction returns. Input callbacks pull frames and queue them,
 * and output callbacks write samples once the format change has added a track and started the
 * muxer. stop() only raises a flag: the next input buffer carries end-of-stream, and its arrival
 * on the output side completes clipCompletion. The continuation in stop() then stops the encoder
 * and muxer and yields the clip.
 */
package com.galnero.unity

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.nio.BufferOverflowException
import java.nio.ByteBuffer

/**
 * Construction starts the encoder immediately, so a session that constructed successfully is
 * already consuming frames from frameProvider.
 */
class AsyncEncodingSession (
    gameClipEncoder: GameClipEncoder,
    context: Context,
    val frameProvider: FrameProvider,
    clipName: String,
    overwrite: Boolean,
) : EncodingSession (
    gameClipEncoder,
    context,
    clipName,
    overwrite
) {

    /**
     * Written by stop() on the caller's thread and read in the codec's input callback; it takes
     * effect only at the next input buffer.
     */
    var signalStop = false
    /**
     * Marks that end-of-stream has been queued, so it is queued once; later input buffers are left
     * alone while it is set.
     */
    var endOfStreamSignal = false
    /**
     * Given a result by the output callback on end-of-stream or an exception by onError; stop()
     * chains its clip task on this.
     */
    val clipCompletion : TaskCompletionSource<EncodingCompletion>

    /**
     * Carries the counters and paths from the codec callback to the continuation in stop();
     * duration receives the last presentation time pushed.
     */
    class EncodingCompletion (
        val session: EncodingSession,
        val localPath: String,
        val fullPath: String,
        val totalInputBuffers: Int,
        val totalOutputBuffer: Int,
        val duration: Long,
        val clipName: String,
        val clipUri: Uri
    ) {
        // The clip URI is passed on as its string form.
        fun getClip () : GameClip {
            return GameClip(localPath, fullPath, clipName, clipUri.toString())
        }
    }

    /**
     * Any throwable while starting is logged and rethrown wrapped, so construction itself fails.
     */
    init {

        try {
            this.startEncoding()
        } catch (ex: Throwable) {
            Log.e("GalneroVerse", "failed to start encoding")
            throw Exception("exception trying to start encoding", ex)
        }

        clipCompletion = TaskCompletionSource();

    }

    /**
     * The returned task finishes only after the encoder emits its end-of-stream output; with no
     * executor given, the continueWith body runs on the main thread.
     */
    override fun stop () : Task<GameClip?> {
        try {

            Log.i("GalneroVerse", "signalling end of stream")
            signalStop = true

            return clipCompletion.task.continueWith { task ->

                Log.i(
                    "GalneroVerse",
                    "end of stream reached - stopping and releasing encoder"
                )

                // The counter also counts the format-change event, so zero means the output format
                // never arrived; the task then stops the encoder and yields a null clip, and the
                // muxer, never started, is left as it is.
                if(task.result.totalOutputBuffer < 1) {
                    gameClipEncoder.encoder.stop()
                    return@continueWith null
                }

                gameClipEncoder.encoder.stop()
                // Clears both flags, which startEncoding refuses to run with.
                signalStop = false
                endOfStreamSignal = false

                // An IllegalStateException from stopping is logged only, so releaseMuxer still
                // runs.
                try {
                    task.result.session.stopMuxer()
                }
                catch (ex: IllegalStateException) {
                    Log.d("GalneroVerse", "muxer has already stopped or was never stopped")
                }

                task.result.session.releaseMuxer()

                return@continueWith task.result.getClip();
            }

        } catch (ex: Throwable) {
            Log.e("GalneroVerse", "failed to end recording", ex)
            // Failures while chaining come back as a failed task rather than a thrown exception.
            return Tasks.forException(Exception("exception trying to end recording", ex));
        }
    }

    private fun emptyUnityFrame () : UnityFrame {
        throw Exception("not implemented")
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun startEncoding () {

        // A session whose stop flags are still set is not started again.
        if(signalStop || endOfStreamSignal) { // don't want to do this if we're trying to stop
            throw Exception("stop signalled but never completed")
        }

        gameClipEncoder.encoder.setCallback(object : MediaCodec.Callback() {

            // The callback object keeps its own counters; all of them are touched only from the
            // codec callbacks. Minus one means no muxer track yet.
            var trackIndex: Int = -1;
            var totalInputBuffers = 0
            // Counts written samples plus one per format change, e.g. one format change and three
            // writes give 4.
            var totalOutputBuffers = 0
            var totalOutputSize = 0
            var lastUnityFrame : UnityFrame? = null
            var totalDuration : Long = 0
            var lastPresentationTime : Long = 0

            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {

                Log.v("GalneroVerse", "Input buffer available, index: $index, thread: ${Thread.currentThread().name}")

                // Once stop is signalled, no more frames are requested from the provider.
                if (signalStop) {

                    if(!endOfStreamSignal) {
                        pushEOS(index)
                        endOfStreamSignal = true
                    }

                    return
                }

                val unityFrame = try {
                    frameProvider.nextFrame()
                } catch (ex: Throwable) {
                    Log.e("GalneroVerse", "exception trying to get next frame from unity", ex)
                    // The buffer goes back to the codec, as with no frame ready below.
                    gameClipEncoder.releaseBuffer(index)
                    return
                }

                // No frame ready: the buffer goes back to the codec and the next callback tries
                // again.
                if(unityFrame == null) {
                    gameClipEncoder.releaseBuffer(index)
                    return
                }

                val image = unityFrame.textureBuffer

                try {

                    val pts = unityFrame.presentstionTime
                    val unityColorFormat = unityFrame.unityColorFormat
                    val duration = unityFrame.duration

                    // A name outside GalneroColorFormats is logged and resolved by colorFormatFromName
                    // (e.g. the Unity RGBA format); an unmapped name is pushed as ColorFormats.Unknown
                    // rather than dropped.
                    val galneroColorFormat = if(ColorFormats.GalneroColorFormats.containsKey(unityColorFormat)) {
                        // The containsKey check above makes this lookup non-null.
                        ColorFormats.GalneroColorFormats[unityColorFormat]!!
                    } else {
                        Log.w("GalneroVerse", "received frame with unknown color format $unityColorFormat")
                        ColorFormats.colorFormatFromName(unityColorFormat)
                    }

                    val result = pushFrame(image, index, pts, galneroColorFormat)

                    // A rejected push returns the buffer unqueued and leaves the counters
                    // unchanged.
                    if (!result) {
                        gameClipEncoder.releaseBuffer(index)
                        return
                    }

                    totalInputBuffers++

                    lastUnityFrame = unityFrame
                    lastPresentationTime = pts
                    // End of the last frame, e.g. pts 1000 with duration 33 gives 1033.
                    totalDuration = pts + duration

                } catch(ex: BufferOverflowException) {

                    // Raised when the image does not fit the input buffer; its size is logged for
                    // comparison.
                    Log.e("GalneroVerse", "buffer overflow trying to push frame; image size: ${image.size}")
                    return

                } catch (ex: Throwable) {

                    Log.e("GalneroVerse", "exception trying to push frame", ex)
                    return
                }

            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec,
                index: Int,
                info: MediaCodec.BufferInfo
            ) {

                // Until onOutputFormatChanged adds a track there is nowhere to write, so early
                // output is released unwritten; end-of-stream still completes the clip below.
                if(trackIndex == -1 && info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0) {
                    Log.e("GalneroVerse", "output format not known yet - dumping buffers")
                    codec.releaseOutputBuffer(index, false)
                    return
                }

                Log.v("GalneroVerse", "Output buffer available, index: $index, info: $info")

                // The end-of-stream buffer carries no sample and is not written; localPath is the
                // clip name plus ".mp4", e.g. "run1" gives "run1.mp4".
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {

                    Log.i(
                        "GalneroVerse", "received EOS flag; " +
                                "total output buffers: $totalOutputBuffers, " +
                                "total output size: $totalOutputSize, " +
                                "total input buffers: $totalInputBuffers")

                    clipCompletion.setResult(EncodingCompletion(
                        this@AsyncEncodingSession,
                        "$clipName.mp4",
                        uri.path!!,
                        totalInputBuffers,
                        totalOutputBuffers,
                        lastPresentationTime,
                        clipName,
                        uri
                    ))

                } else {

                    var outputBuffer : ByteBuffer? = null;

                    try {
                        // A throwing lookup leaves outputBuffer null, which falls into the warning
                        // branch below.
                        outputBuffer = codec.getOutputBuffer(index)
                    } catch(ex: Throwable) {
                        Log.e("GalneroVerse", "exception trying to get output buffer $index", ex)
                    }

                    if(outputBuffer != null) {
                        try {
                            Log.v("GalneroVerse", "writing output buffer to muxer")
                            Log.v("GalneroVerse", "writing output buffer to muxer")
                            // The buffer info supplies offset, size, timestamp and flags for the
                            // sample.
                            muxer.writeSampleData(trackIndex, outputBuffer, info)
                            totalOutputBuffers++
                            totalOutputSize += info.size
                        }
                        catch (ex: IllegalStateException) {
                            // Write failures are logged and the sample is lost; the buffer is
                            // still released below.
                            Log.e("GalneroVerse", "illegal state exception trying to write to muxer - this probably means the muxer was not started")
                        }
                        catch (ex: Exception) {
                            Log.e("GalneroVerse", "unknown exception trying to write to muxer", ex)
                        }
                    }
                    else {
                        Log.w("GalneroVerse", "received a null output buffer")
                    }
                }

                // Reached on every branch past the check above, including end-of-stream and failed
                // writes.
                try {
                    codec.releaseOutputBuffer(index, false)
                }
                catch (ex: IllegalStateException) {
                    Log.e("GalneroVerse", "illegal state exception trying to release a buffer; muxer state: $muxerState")
                }
            }

            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                // Reports the message and diagnostic info of the codec exception.
                Log.e(
                    "GalneroVerse",
                    "Error occurred: ${e.message}, Diagnostic Info: ${e.diagnosticInfo}"
                )
                // Fails the clip, so the task of stop() ends with this error.
                clipCompletion.trySetException(e)
            }

            override fun onOutputFormatChanged(
                codec: MediaCodec,
                format: MediaFormat
            ) {

                Log.i("GalneroVerse", "Output format changed, new format: $format; adding a track for it and starting the muxer")
                // The track has to be added and the muxer started before any sample can be
                // written, which is why early output is discarded until this runs.
                trackIndex = addMuxerTrack(format);
                startMuxer()

                // This increment keeps the counter above zero even with no samples written, so
                // stop() takes the muxer path.
                totalOutputBuffers++
            }
        })

        Log.i("GalneroVerse", "starting encoder on thread ${Thread.currentThread().name}")
        // Callbacks begin only after the encoder starts, on the codec's own callback thread.
        gameClipEncoder.encoder.start()
        Log.d("GalneroVerse", "encoder started")
    }

}
