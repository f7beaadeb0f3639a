/*
 * Parses the DER bytes with one cursor, pos, shared by the local readers next, length and integer.
 * r and s go into a buffer twice the field size, and that buffer is then base64url-encoded.
 * Truncated, malformed, oversized or trailing input fails through require with
 * IllegalArgumentException.
 */
package com.galnero.kooplyverse

import android.util.Base64

/**
 * Converts ECDSA signatures from DER, SEQUENCE { INTEGER r, INTEGER s }, to the JOSE form used
 * in a JWS: r and s as fixed-size unsigned big-endian numbers, concatenated, in base64url
 * without padding.
 */
object DerEncoding {
    fun derToJose(der: ByteArray, algorithm: String): String {
        // ES512 needs 66 bytes because P-521 values take 521 bits.
        val size = when (algorithm) {
            "ES256" -> 32
            "ES384" -> 48
            "ES512" -> 66
            else -> throw IllegalArgumentException("unsupported algorithm $algorithm")
        }
        var pos = 0
        fun next(): Int {
            require(pos < der.size) { "DER signature is truncated" }
            return der[pos++].toInt() and 0xff
        }
        fun length(): Int {
            val first = next()
            // A short-form length is the byte itself. The long form accepts only 0x81 or 0x82,
            // followed by one or two length bytes; for example 0x81 0x90 gives 144.
            if (first < 0x80) return first
            require(first in 0x81..0x82) { "bad DER length" }
            var len = 0
            repeat(first - 0x80) { len = (len shl 8) or next() }
            return len
        }
        fun integer(out: ByteArray, offset: Int) {
            require(next() == 0x02) { "DER INTEGER expected" }
            val len = length()
            require(len > 0 && pos + len <= der.size) { "bad DER INTEGER length" }
            var start = pos
            pos += len
            // DER adds a leading zero when the high bit is set, so a 33-byte r for ES256 is
            // trimmed to 32; a lone zero byte is kept. The value is right-aligned, so 31 bytes
            // land at offset + 1 after a zero pad.
            while (start < pos - 1 && der[start] == 0.toByte()) start++
            val n = pos - start
            require(n <= size) { "DER INTEGER too long for $algorithm" }
            System.arraycopy(der, start, out, offset + size - n, n)
        }

        require(next() == 0x30) { "DER SEQUENCE expected" }
        // The SEQUENCE length must cover exactly the rest of the array.
        require(length() == der.size - pos) { "bad DER SEQUENCE length" }
        val jose = ByteArray(2 * size)
        integer(jose, 0)
        integer(jose, size)
        require(pos == der.size) { "trailing bytes after DER signature" }
        return Base64.encodeToString(jose, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
