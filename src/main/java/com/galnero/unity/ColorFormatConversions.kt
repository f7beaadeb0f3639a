/*
 * Converts 32-bit four-channel pixel buffers into the YUV 4:2:0 layouts a MediaCodec encoder
 * accepts, and builds neutral grey frames for those layouts. Callers look up a converter with
 * getConversion, using the frame's input format and the encoder's format. The returned function
 * takes the raw pixel bytes plus width and height and returns a new array of width*height*3/2
 * bytes. The four converters share the same luma and chroma coefficients and the clamp helper.
 * They differ only in which input byte holds red and in whether chroma is written as two planes or
 * as interleaved U/V pairs.
 */
package com.galnero.unity

import android.media.MediaCodecInfo.CodecCapabilities
import android.util.Log

/**
 * helper class for converting between color formats
 */
class ColorFormatConversions {

    companion object {
        /**
         * 0x80 is 128 unsigned but -128 as a signed Kotlin Byte. As Y it is mid luma, and as U or
         * V it means no colour, so a buffer filled with it shows mid grey.
         */
        val midPoint: Byte = 0x80.toByte()

        // input color format -> encoder color format -> conversion
        val conversions: Map<Int, Map<Int, (ByteArray, Int, Int) -> ByteArray>> = mapOf(
            CodecCapabilities.COLOR_Format32bitARGB8888 to mapOf(
                CodecCapabilities.COLOR_FormatYUV420Planar to ::argb32ToYuv420Planar,
                CodecCapabilities.COLOR_FormatYUV420SemiPlanar to ::argb32ToYUV420SemiPlanar
            ),
            ColorFormats.Unity_R8B8G8A8_UNorm to mapOf(
                CodecCapabilities.COLOR_FormatYUV420Planar to ::rgba32ToYuv420Planar,
                CodecCapabilities.COLOR_FormatYUV420SemiPlanar to ::rgba32ToYUV420SemiPlanar
            )
        )

        /**
         * return an "empty" frame, i.e. midgrey
         */
        fun emptyFrame_YUV420Planar(width: Int, height: Int) : ByteArray {
            // Luma takes width*height bytes and the two chroma planes a quarter each, so a 4x2
            // frame needs 8 + 4 = 12 bytes.
            val res = ByteArray(width * height + (width * height shr 1))
            for (i in res.indices) {
                res[i] = midPoint
            }
            return res
        }

        /**
         * Only YUV420Planar and YUV420SemiPlanar are accepted. Both have the same size, and every byte is the same
         * value, so both branches build the same buffer.
         */
        @Throws(Exception::class)
        fun emptyFrame(colorFormat: Int, width: Int, height: Int) : ByteArray {
            when (colorFormat) {
                CodecCapabilities.COLOR_FormatYUV420Planar -> {
                    val res = ByteArray(width * height + (width * height shr 1))
                    for (i in res.indices) {
                        res[i] = midPoint
                    }
                    return res
                }
                CodecCapabilities.COLOR_FormatYUV420SemiPlanar -> {
                    val res = ByteArray(width * height + (width * height shr 1))
                    for (i in res.indices) {
                        res[i] = midPoint
                    }
                    return res
                }
                else -> {
                    throw Exception("format $colorFormat not supported")
                }
            }
        }

        /**
         * Out-of-range values saturate and fractions are truncated, not rounded: -3.2 gives 0,
         * 300.0 gives 255, and 200.9 gives 200, which is stored as the signed byte -56.
         */
        fun clamp(value: Double): Byte = value.coerceIn(0.0, 255.0).toInt().toUByte().toByte()

        /**
         * Reads four bytes per pixel with alpha first and skips it, then writes the full Y plane
         * followed by U,V byte pairs. The input must hold at least 4*width*height bytes, or
         * indexing throws.
         */
        fun argb32ToYUV420SemiPlanar(input: ByteArray, width: Int, height: Int): ByteArray {
            // Y plane followed by interleaved U/V samples
            val yuv = ByteArray(width * height + (width * height / 2))

            // offset for interleaved UV
            var uvOffset = width * height

            var i = 0
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val index = 4 * (y * width + x)
                    // compensate for ARGB as input
                    val r = input[index + 1].toUByte().toDouble()
                    val g = input[index + 2].toUByte().toDouble()
                    val b = input[index + 3].toUByte().toDouble()
                    val luma = 0.299 * r + 0.587 * g + 0.114 * b
                    // Chroma is centred on 128 and each row of coefficients sums to about zero, so
                    // any grey input with r=g=b gives u and v of about 128.
                    val u = -0.14713 * r + -0.28886 * g + 0.436 * b + 128
                    val v = 0.615 * r + -0.51498 * g + -0.10001 * b + 128

                    // compute a black and white pixel
                    yuv[i++] = clamp(luma)

                    // each UV uses 4 pixels
                    if ((y % 2 == 0) && (x % 2 == 0)) {
                        yuv[uvOffset++] = clamp(u)
                        yuv[uvOffset++] = clamp(v)
                    }
                }
            }
            return yuv
        }

        /**
         * Uses the same colour math as the semi-planar ARGB path, but writes U and V to separate
         * planes.
         */
        fun argb32ToYuv420Planar(input: ByteArray, width: Int, height: Int): ByteArray {
            val res = ByteArray((width * height shr 1) + width * height)

            // default to roughly empty
            for (i in res.indices) {
                // Prefilling with the neutral value means any chroma byte the loop does not reach
                // stays grey instead of zero.
                res[i] = midPoint
            }

            var uOffset = width * height
            // In a 4x4 frame, Y fills bytes 0..15, U starts at 16 and V at 16 + 4 = 20, with each
            // plane taking one byte per 2x2 block.
            var vOffset = (width * height shr 2) + width * height
            var i = 0
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val index = 4 * (y * width + x)
                    // compensate for ARGB as input
                    val r = input[index + 1].toUByte().toDouble()
                    val g = input[index + 2].toUByte().toDouble()
                    val b = input[index + 3].toUByte().toDouble()

                    val luma = 0.299 * r + 0.587 * g + 0.114 * b
                    val u = -0.14713 * r + -0.28886 * g + 0.436 * b + 128
                    val v = 0.615 * r + -0.51498 * g + -0.10001 * b + 128

                    // compute a black and white pixel
                    res[i++] = clamp(luma)

                    // each UV uses 4 pixels
                    if (((x % 2) == 0) && ((y % 2) == 0)) {
                        res[uOffset++] = clamp(u)
                        res[vOffset++] = clamp(v)
                    }
                }
            }
            return res
        }

        // RGBA -> YUV420Planar
        fun rgba32ToYuv420Planar(input: ByteArray, width: Int, height: Int): ByteArray {
            val res = ByteArray((width * height shr 1) + width * height)

            // default to roughly empty
            for (i in res.indices) {
                res[i] = midPoint
            }

            var uOffset = width * height
            var vOffset = (width * height shr 2) + width * height
            var i = 0
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val index = 4 * (y * width + x)
                    // Red is at byte 0 here and the alpha at byte 3 is ignored, whereas the ARGB
                    // paths read bytes 1..3.
                    val r = input[index + 0].toUByte().toDouble()
                    val g = input[index + 1].toUByte().toDouble()
                    val b = input[index + 2].toUByte().toDouble()

                    val luma = 0.299 * r + 0.587 * g + 0.114 * b
                    val u = -0.14713 * r + -0.28886 * g + 0.436 * b + 128
                    val v = 0.615 * r + -0.51498 * g + -0.10001 * b + 128

                    // compute a black and white pixel
                    res[i++] = clamp(luma)

                    // each UV uses 4 pixels
                    if (((x % 2) == 0) && ((y % 2) == 0)) {
                        res[uOffset++] = clamp(u)
                        res[vOffset++] = clamp(v)
                    }
                }
            }
            return res
        }

        // RGBA -> YUV420SemiPlanar
        fun rgba32ToYUV420SemiPlanar(input: ByteArray, width: Int, height: Int): ByteArray {
            // Y plane followed by interleaved U/V samples
            val yuv = ByteArray(width * height + (width * height / 2))

            // offset for interleaved UV
            var uvOffset = width * height

            // i advances one Y byte per pixel, while uvOffset advances two bytes per sampled
            // pixel. With even dimensions, both reach the end of their regions together.
            var i = 0
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val index = 4 * (y * width + x)
                    val r = input[index + 0].toUByte().toDouble()
                    val g = input[index + 1].toUByte().toDouble()
                    val b = input[index + 2].toUByte().toDouble()

                    val luma = 0.299 * r + 0.587 * g + 0.114 * b
                    val u = -0.14713 * r + -0.28886 * g + 0.436 * b + 128
                    val v = 0.615 * r + -0.51498 * g + -0.10001 * b + 128

                    // compute a black and white pixel
                    yuv[i++] = clamp(luma)

                    // each UV uses 4 pixels
                    if ((y % 2 == 0) && (x % 2 == 0)) {
                        yuv[uvOffset++] = clamp(u)
                        yuv[uvOffset++] = clamp(v)
                    }
                }
            }
            return yuv
        }

        /**
         * Returns the converter for an input/encoder format pair, or logs an error and returns
         * null so the caller can decide what to do.
         */
        fun getConversion(frameFormat: Int, encoderFormat: Int): ((ByteArray, Int, Int) -> ByteArray)? {
            // check input color format
            val encoderConversions = conversions[frameFormat] ?: run {
                // Because run is inline, this return leaves getConversion itself. A format missing
                // from ColorFormats.AndroidColorFormats is logged as <UNKNOWN> along with its
                // number.
                Log.e("GalneroVerse", "no conversion table found for input color format ${ColorFormats.AndroidColorFormats[frameFormat] ?: "<UNKNOWN> ($frameFormat)"}")
                return null
            }

            // check encoder color format
            return encoderConversions[encoderFormat] ?: run {
                // Here an unnamed encoder format is logged as <UNKNOWN> without its number, while
                // the input format still shows its number.
                Log.e("GalneroVerse", "no conversion found for input ${ColorFormats.AndroidColorFormats[frameFormat] ?: "<UNKNOWN> ($frameFormat)"} and encoder ${ColorFormats.AndroidColorFormats[encoderFormat] ?: "<UNKNOWN>"}")
                return null
            }
        }
    }
}
