/*
 * Translates between Android MediaCodec color format codes and their names, picks an encoder color
 * format, and checks a MediaFormat against what a codec reports it can do.
 * findSupportedColorFormat walks GameClipEncoder.getPreferredFormats() against the codec's listed
 * color formats. isFormatSupported reads the mime type, color format, bit rate, size and optional
 * frame rate, profile and level from the format. It stops at the first failing check, logging a
 * warning and returning false. All lookups share the read-only maps in the companion object, and
 * the sentinel Unknown (-1) means that no format matched.
 */
package com.galnero.unity

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.util.Log

class ColorFormats {
    companion object {
        /**
         * Sentinel returned by both findSupportedColorFormat and colorFormatFromName when nothing
         * matches.
         */
        val Unknown = -1
        /**
         * Negative, like Unknown, and also listed in AndroidColorFormats, so
         * colorFormatFromName("Unity_R8B8G8A8_UNorm") returns -100 and log messages print its
         * name.
         */
        val Unity_R8B8G8A8_UNorm = -100

        /**
         * Color formats that can be selected by name.
         */
        val GalneroColorFormats: Map<String, Int> = mapOf(
            "YUV420Planar" to CodecCapabilities.COLOR_FormatYUV420Planar,
            "YUV420SemiPlanar" to CodecCapabilities.COLOR_FormatYUV420SemiPlanar
        )

        /**
         * Keyed by code, so isFormatSupported can name codes in warnings and colorFormatFromName
         * can scan it for the reverse lookup. With mapOf, a key given twice keeps the later name.
         */
        val AndroidColorFormats: Map<Int, String> = mapOf(
            CodecCapabilities.COLOR_Format12bitRGB444 to "COLOR_Format12bitRGB444",
            CodecCapabilities.COLOR_Format16bitARGB1555 to "COLOR_Format16bitARGB1555",
            CodecCapabilities.COLOR_Format16bitARGB4444 to "COLOR_Format16bitARGB4444",
            CodecCapabilities.COLOR_Format16bitBGR565 to "COLOR_Format16bitBGR565",
            CodecCapabilities.COLOR_Format16bitRGB565 to "COLOR_Format16bitRGB565",
            CodecCapabilities.COLOR_Format18BitBGR666 to "COLOR_Format18BitBGR666",
            CodecCapabilities.COLOR_Format18bitARGB1665 to "COLOR_Format18bitARGB1665",
            CodecCapabilities.COLOR_Format18bitRGB666 to "COLOR_Format18bitRGB666",
            CodecCapabilities.COLOR_Format19bitARGB1666 to "COLOR_Format19bitARGB1666",
            CodecCapabilities.COLOR_Format24BitABGR6666 to "COLOR_Format24BitABGR6666",
            CodecCapabilities.COLOR_Format24BitARGB6666 to "COLOR_Format24BitARGB6666",
            CodecCapabilities.COLOR_Format24bitARGB1887 to "COLOR_Format24bitARGB1887",
            CodecCapabilities.COLOR_Format24bitBGR888 to "COLOR_Format24bitBGR888",
            CodecCapabilities.COLOR_Format24bitRGB888 to "COLOR_Format24bitRGB888",
            CodecCapabilities.COLOR_Format25bitARGB1888 to "COLOR_Format25bitARGB1888",
            CodecCapabilities.COLOR_Format32bitABGR2101010 to "COLOR_Format32bitABGR2101010",
            CodecCapabilities.COLOR_Format32bitABGR8888 to "COLOR_Format32bitABGR8888",
            CodecCapabilities.COLOR_Format32bitARGB8888 to "COLOR_Format32bitARGB8888",
            CodecCapabilities.COLOR_Format32bitBGRA8888 to "COLOR_Format32bitBGRA8888",
            CodecCapabilities.COLOR_Format64bitABGRFloat to "COLOR_Format64bitABGRFloat",
            CodecCapabilities.COLOR_Format8bitRGB332 to "COLOR_Format8bitRGB332",
            CodecCapabilities.COLOR_FormatCbYCrY to "COLOR_FormatCbYCrY",
            CodecCapabilities.COLOR_FormatCrYCbY to "COLOR_FormatCrYCbY",
            CodecCapabilities.COLOR_FormatL16 to "COLOR_FormatL16",
            CodecCapabilities.COLOR_FormatL2 to "COLOR_FormatL2",
            CodecCapabilities.COLOR_FormatL24 to "COLOR_FormatL24",
            CodecCapabilities.COLOR_FormatL32 to "COLOR_FormatL32",
            CodecCapabilities.COLOR_FormatL8 to "COLOR_FormatL8",
            CodecCapabilities.COLOR_FormatMonochrome to "COLOR_FormatMonochrome",
            CodecCapabilities.COLOR_FormatRGBAFlexible to "COLOR_FormatRGBAFlexible",
            CodecCapabilities.COLOR_FormatRGBFlexible to "COLOR_FormatRGBFlexible",
            CodecCapabilities.COLOR_FormatRawBayer10bit to "COLOR_FormatRawBayer10bit",
            CodecCapabilities.COLOR_FormatRawBayer8bit to "COLOR_FormatRawBayer8bit",
            CodecCapabilities.COLOR_FormatRawBayer8bitcompressed to "COLOR_FormatRawBayer8bitcompressed",
            CodecCapabilities.COLOR_FormatSurface to "COLOR_FormatSurface",
            CodecCapabilities.COLOR_FormatYCbYCr to "COLOR_FormatYCbYCr",
            CodecCapabilities.COLOR_FormatYCrYCb to "COLOR_FormatYCrYCb",
            CodecCapabilities.COLOR_FormatYUV411PackedPlanar to "COLOR_FormatYUV411PackedPlanar",
            CodecCapabilities.COLOR_FormatYUV411Planar to "COLOR_FormatYUV411Planar",
            CodecCapabilities.COLOR_FormatYUV420Flexible to "COLOR_FormatYUV420Flexible",
            CodecCapabilities.COLOR_FormatYUV420PackedPlanar to "COLOR_FormatYUV420PackedPlanar",
            CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar to "COLOR_FormatYUV420PackedSemiPlanar",
            CodecCapabilities.COLOR_FormatYUV420Planar to "COLOR_FormatYUV420Planar",
            CodecCapabilities.COLOR_FormatYUV420SemiPlanar to "COLOR_FormatYUV420SemiPlanar",
            CodecCapabilities.COLOR_FormatYUV422Flexible to "COLOR_FormatYUV422Flexible",
            CodecCapabilities.COLOR_FormatYUV422PackedPlanar to "COLOR_FormatYUV422PackedPlanar",
            CodecCapabilities.COLOR_FormatYUV422PackedSemiPlanar to "COLOR_FormatYUV422PackedSemiPlanar",
            CodecCapabilities.COLOR_FormatYUV422Planar to "COLOR_FormatYUV422Planar",
            CodecCapabilities.COLOR_FormatYUV422SemiPlanar to "COLOR_FormatYUV422SemiPlanar",
            CodecCapabilities.COLOR_FormatYUV444Flexible to "COLOR_FormatYUV444Flexible",
            CodecCapabilities.COLOR_FormatYUV444Interleaved to "COLOR_FormatYUV444Interleaved",
            CodecCapabilities.COLOR_FormatYUVP010 to "COLOR_FormatYUVP010",
            CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar to "COLOR_QCOM_FormatYUV420SemiPlanar",
            CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar to "COLOR_TI_FormatYUV420PackedSemiPlanar",


            // Unity Formats
            Unity_R8B8G8A8_UNorm to "Unity_R8B8G8A8_UNorm"
        )

        /**
         * Returns the first preferred format that the codec lists for this mime type, or Unknown
         * if it lists none of them. The caller picks the codec and type. getCapabilitiesForType
         * throws IllegalArgumentException when the codec does not handle the type.
         */
        fun findSupportedColorFormat(codecInfo: MediaCodecInfo, type: String): Int {
            Log.d("ClipStudio", "finding the best supported color format")

            val caps = codecInfo.getCapabilitiesForType(type)
            // The order of GameClipEncoder.getPreferredFormats() sets the priority. The first one the
            // codec lists wins, even if a later one is also supported.
            for (preferredFormat in GameClipEncoder.getPreferredFormats()) {
                // colorFormats is an IntArray, so contains is a linear scan. If the preferred list
                // is [A, B] and the codec lists [B, A], A is returned.
                if (caps.colorFormats.contains(preferredFormat)) {
                    return preferredFormat
                }
            }

            // Callers must check for Unknown before configuring the encoder.
            return Unknown
        }

        /** Converts a color format name to a MediaCodecInfo color format int. Returns -1 if the color format is unknown. */
        fun colorFormatFromName(name: String): Int {
            // Linear, case-sensitive scan over the code-to-name map. The full constant name is
            // needed, so "COLOR_FormatYUV420Planar" matches but "YUV420Planar", a key of
            // GalneroColorFormats, returns Unknown.
            for ((code, formatName) in AndroidColorFormats) {
                if (formatName == name) {
                    return code
                }
            }

            return Unknown
        }

        /** Logs a warning if not supported. */
        fun isFormatSupported(encoder: MediaCodec, format: MediaFormat): Boolean {
            // The checks run in a fixed order: color format, bit rate, size, frame rate, then
            // profile and level. The format must already carry the mime type, color format, bit
            // rate, width and height, because these are read without defaults. The mime type is
            // forced with !!.
            val codecInfo = encoder.codecInfo
            val mimeType = format.getString(MediaFormat.KEY_MIME)!!
            val codecCapabilities = codecInfo.getCapabilitiesForType(mimeType)
            val colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT)

            // Check that the color format is supported.
            if (!codecCapabilities.colorFormats.contains(colorFormat)) {
                // Codes not in the map are shown in angle brackets, so an unlisted code 12345
                // prints as "<12345>" both here and in the supported list.
                val formatName = AndroidColorFormats[colorFormat] ?: "<$colorFormat>"
                val supported = codecCapabilities.colorFormats.map {
                    AndroidColorFormats[it] ?: "<$it>"
                }.joinToString(",")
                Log.w(
                    "ClipStudio",
                    "color format $formatName is not supported by this codec; supported formats: $supported"
                )

                return false
            }

            // Check that the bit rate falls within the supported range.
            val bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE)
            // Both bounds are inclusive. With a range of 64000 to 20000000, a bit rate of 20000000
            // passes and 20000001 fails.
            val bitrateRange = codecCapabilities.videoCapabilities.bitrateRange
            if (bitRate < bitrateRange.lower || bitRate > bitrateRange.upper) {
                val lower = bitrateRange.lower
                val upper = bitrateRange.upper
                Log.w(
                    "ClipStudio",
                    "Bit rate $bitRate is not supported. Must be in the range $lower to $upper."
                )
                return false
            }

            val width = format.getInteger(MediaFormat.KEY_WIDTH)
            val height = format.getInteger(MediaFormat.KEY_HEIGHT)

            // Check that the resolution is supported.
            if (!codecCapabilities.videoCapabilities.isSizeSupported(width, height)) {
                // getSupportedWidthsFor and getSupportedHeightsFor throw IllegalArgumentException
                // when the given height or width is unsupported on its own. In that case the catch
                // logs the codec-wide ranges instead. Both branches only log, and the method
                // returns false after either one.
                try {
                    // Get the widths supported for this height and the heights supported for this width.
                    val widths =
                        codecCapabilities.videoCapabilities.getSupportedWidthsFor(height)
                    val heights =
                        codecCapabilities.videoCapabilities.getSupportedHeightsFor(width)
                    val widthUpper = widths.upper
                    val widthLower = widths.lower
                    val heightUpper = heights.upper
                    val heightLower = heights.lower

                    Log.w(
                        "ClipStudio",
                        "Resolution ${width}x$height is not supported; supported widths: $widthLower-$widthUpper; supported heights: $heightLower-$heightUpper"
                    )
                } catch (e: Throwable) {
                    // fall back to the general supportedWidths and supportedHeights.
                    val widthUpper = codecCapabilities.videoCapabilities.supportedWidths.upper
                    // These ranges ignore the other dimension, so a size can fall inside both
                    // ranges and still be rejected by isSizeSupported.
                    val widthLower = codecCapabilities.videoCapabilities.supportedWidths.lower
                    val heightUpper = codecCapabilities.videoCapabilities.supportedHeights.upper
                    val heightLower = codecCapabilities.videoCapabilities.supportedHeights.lower

                    Log.e(
                        "ClipStudio",
                        "failed to get supported widths and heights for ${width}x$height; supported widths: $widthLower-$widthUpper; supported heights: $heightLower-$heightUpper",
                        e,
                    )
                }
                // This is reached whenever the size check failed, whichever branch did the
                // logging.
                return false
            }

            // May or may not be set.
            val frameRate = format.getIntegerOrDefault(MediaFormat.KEY_FRAME_RATE, -1)
            // A frame rate of -1 means the key was absent, and then the rate check is skipped.
            // Otherwise the rate is checked together with the size, because a codec can allow a
            // size at 30 fps but not at 60.
            if (frameRate != -1) {
                if (!codecCapabilities.videoCapabilities.areSizeAndRateSupported(
                        width,
                        height,
                        frameRate.toDouble()
                    )
                ) {
                    Log.w(
                        "ClipStudio",
                        "Frame rate $frameRate is not supported for resolution ${width}x$height."
                    )
                    return false
                }
            }


            // May or may not be set.
            val profile = format.getIntegerOrDefault(MediaFormat.KEY_PROFILE, -1)
            val level = format.getIntegerOrDefault(MediaFormat.KEY_LEVEL, -1)
            // Profile and level are checked only when both keys are present, so a format with only
            // a profile set skips this check.
            if (profile != -1 && level != -1) {
                for (profileAndLevel in codecCapabilities.profileLevels) {
                    // The match needs the same profile and a listed level at least as high as the
                    // requested one, compared as plain ints. A requested level of 512 passes if
                    // the codec lists that profile with level 2048. Returning here is safe because
                    // this is the last check.
                    if (profileAndLevel.profile == profile && profileAndLevel.level >= level) {
                        return true
                    }
                }

                // Reached when no entry has the requested profile, or when every entry for it
                // lists a lower level.
                Log.w("ClipStudio", "Profile $profile with level $level is not supported.")
                return false
            }

            return true
        }

        // Returns the integer value for the key, or defaultValue if the key is absent.
        fun MediaFormat.getIntegerOrDefault(key: String, defaultValue: Int): Int {
            // The containsKey guard is needed because MediaFormat.getInteger throws when the key
            // is absent. Without it, optional keys such as the frame rate would abort the check.
            if (containsKey(key)) {
                return getInteger(key)
            }

            return defaultValue
        }
    }
}
