package com.galnero.unity

import android.media.MediaCodecInfo

/**
 * One video encoder and one of the video mime types it supports, with the names of the color
 * formats it accepts for that type. Building it throws when the codec cannot describe the type.
 */
class VideoCodecInfo(val mimeType: String, val codecInfo: MediaCodecInfo) {
    val name: String = codecInfo.name
    val colorFormats: IntArray = codecInfo.getCapabilitiesForType(mimeType).colorFormats
    val colorFormatNames: Array<String> =
        colorFormats.map { ColorFormats.AndroidColorFormats[it] ?: "<$it>" }.toTypedArray()
}
