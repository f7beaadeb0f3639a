package com.galnero.unity

import android.media.MediaCodecInfo

/**
 * One audio encoder and one of the audio mime types it supports.
 */
class AudioCodecInfo(val mimeType: String, val codecInfo: MediaCodecInfo) {
    val name: String = codecInfo.name
}
