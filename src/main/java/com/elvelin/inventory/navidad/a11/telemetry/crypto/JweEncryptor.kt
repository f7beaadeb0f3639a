/*
 * Turns a telemetry event into a JWE string once the config in use carries a public key. The key
 * is decoded from base64 X.509 on every call. Each call generates a new AES-256 content key and
 * 12-byte IV from one shared SecureRandom, wraps the content key with RSA-OAEP using SHA-256, and
 * seals the event with AES-GCM bound to the header.
 */
package com.elvelin.inventory.navidad.a11.telemetry.crypto

import android.util.Base64
import com.elvelin.inventory.navidad.a11.config.A11ConfigService
import com.elvelin.inventory.navidad.a11.telemetry.logger.getInternalTelemetry
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import timber.log.Timber

/**
 * Encrypts telemetry events to the public key of the config's telemetry part, as a JWE in compact
 * serialization: RSA-OAEP-256 wraps a fresh A256GCM content key.
 */
class JweEncryptor(private val configService: A11ConfigService) {
    private val random = SecureRandom()

    /**
     * Waits for a config that carries the key. Never throws: a key that cannot be used is logged
     * and gives an empty string.
     */
    suspend fun encrypt(plaintext: String): String {
        // Suspends, possibly for good, until a config with a public key is in use; a null config
        // or one without the key is skipped.
        val encodedKey = configService.a11Config.map { it?.telemetryConfig?.publicKey }.filterNotNull().first()
        return try {
            // Decoding sits inside the try: bad base64 throws IllegalArgumentException and a bad
            // key spec throws InvalidKeySpecException, a GeneralSecurityException.
            encrypt(plaintext, decodeKey(encodedKey))
        } catch (e: GeneralSecurityException) {
            Timber.getInternalTelemetry().e(e, "[JweEncryptor] event not encrypted")
            ""
        } catch (e: IllegalArgumentException) {
            Timber.getInternalTelemetry().e(e, "[JweEncryptor] event not encrypted")
            ""
        }
    }

    private fun decodeKey(encodedKey: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(encodedKey, Base64.DEFAULT)))

    private fun encrypt(plaintext: String, key: PublicKey): String {
        val header = base64Url(HEADER.toByteArray(Charsets.UTF_8))
        val contentKey = KeyGenerator.getInstance("AES").apply { init(CONTENT_KEY_BITS, random) }.generateKey()
        val keyCipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        // Explicit parameters make both the OAEP digest and MGF1 use SHA-256, as RSA-OAEP-256
        // names them.
        keyCipher.init(
            Cipher.ENCRYPT_MODE,
            key,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT),
        )
        val encryptedKey = keyCipher.doFinal(contentKey.encoded)
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val contentCipher = Cipher.getInstance("AES/GCM/NoPadding")
        contentCipher.init(Cipher.ENCRYPT_MODE, contentKey, GCMParameterSpec(TAG_BITS, iv))
        // The protected header, as encoded, is the additional authenticated data.
        contentCipher.updateAAD(header.toByteArray(Charsets.US_ASCII))
        // The result is the ciphertext followed by the 16-byte GCM tag.
        val sealed = contentCipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        // For example, a 100-byte plaintext gives 116 sealed bytes, so bytes 0 to 99 are the
        // ciphertext and 100 to 115 the tag.
        val tagStart = sealed.size - TAG_BITS / 8
        return listOf(
            header,
            base64Url(encryptedKey),
            base64Url(iv),
            base64Url(sealed.copyOfRange(0, tagStart)),
            base64Url(sealed.copyOfRange(tagStart, sealed.size)),
        ).joinToString(".")
    }

    /**
     * JWE parts use base64url with no padding and no line breaks.
     */
    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private companion object {
        const val HEADER = """{"alg":"RSA-OAEP-256","enc":"A256GCM"}"""
        const val CONTENT_KEY_BITS = 256
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
