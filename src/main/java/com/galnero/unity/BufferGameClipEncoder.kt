package com.galnero.unity

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat

/**
 * Feeds frames to the codec by copying them into its input buffers, converting them to the
 * encoder's color format first when they come in another one.
 */
class BufferGameClipEncoder(
    context: Context,
    encoder: MediaCodec,
    mediaFormat: MediaFormat,
    colorFormat: Int,
    width: Int,
    height: Int
) : GameClipEncoder(context, encoder, mediaFormat, width, height, colorFormat) {

    override fun pushBlankBuffer(inputBufferIndex: Int, frameTimeUS: Long) {
        queue(inputBufferIndex, ColorFormatConversions.emptyFrame(encoderColorFormat, width, height), frameTimeUS)
    }

    override fun pushBuffer(imageData: ByteArray, inputBufferIndex: Int, frameTimeUS: Long, imageColorFormat: Int) {
        val data = if (imageColorFormat == encoderColorFormat) {
            imageData
        } else {
            val conversion = ColorFormatConversions.getConversion(imageColorFormat, encoderColorFormat)
                ?: throw Exception("no conversion from color format $imageColorFormat to $encoderColorFormat")
            conversion(imageData, width, height)
        }
        queue(inputBufferIndex, data, frameTimeUS)
    }

    /**
     * A codec only takes an input buffer back by queuing it, so an unused one goes back empty.
     */
    override fun releaseBuffer(inputBufferIndex: Int) {
        encoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, 0)
    }

    private fun queue(inputBufferIndex: Int, data: ByteArray, frameTimeUS: Long) {
        val buffer = encoder.getInputBuffer(inputBufferIndex)
            ?: throw Exception("no input buffer $inputBufferIndex")
        buffer.clear()
        buffer.put(data)
        encoder.queueInputBuffer(inputBufferIndex, 0, data.size, frameTimeUS, 0)
    }
}
