package com.galnero.unity

/**
 * One frame handed over by Unity: its pixels, presentation time and duration in microseconds, and
 * the name of its color format.
 */
class UnityFrame(
    val textureBuffer: ByteArray,
    val presentstionTime: Long,
    val duration: Long,
    val unityColorFormat: String
)
