/*
 * Tests GalneroUserApiClient against a local UserServiceStandIn, and GalneroVerseClientImp against
 * content providers that act as other games. The first test exchanges an auth code and checks that
 * meta is passed through and stamped. It then covers three failures: an error body, an HTTP error
 * status, and a malformed answer. The second test registers two packages that answer the info
 * intent, each with an IdTokenProvider under its own package name. The cross-app flow finds no
 * user until an ES256-signed token row is added, and fails once the signature is bad. Tasks are
 * awaited by draining the main looper.
 */
package com.galnero.kooplyverse

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import com.galnero.standin.UserServiceStandIn
import com.galnero.unity.AsyncUtils
import com.galnero.unity.GalneroResult
import com.galnero.unity.WithMeta
import com.google.android.gms.tasks.Task
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KooplyverseTest {
    private val service = UserServiceStandIn().start()
    private val api = GalneroUserApiClient(service.env, null, null, null)

    @After
    fun stop() {
        service.close()
        IdTokenProvider.rows.clear()
    }

    @Test
    fun exchangesAuthCodeAndReportsServiceErrors() {
        val meta = JSONObject().put("session", "s1")
        // The meta object passed in is filled by the call; the asserts below read galneroTime,
        // galneroNativeTime and server.api_ver from it afterwards.
        val reply = api.getPgsFlow("code-7", meta).awaitIdle().result
        assertTrue(reply.getJSONObject("content").getString("user_id").startsWith("pgs-"))
        // The reply echoes the caller's meta under "meta".
        assertEquals("s1", reply.getJSONObject("meta").getString("session"))
        assertTrue(meta.has("galneroTime") && meta.has("galneroNativeTime"))
        assertEquals("6.5.7", meta.getJSONObject("server").getString("api_ver"))

        // an error body from the service: its message becomes the Task's exception
        assertEquals("auth_code is missing", api.getPgsFlow("").awaitIdle().exception!!.message)
        // an HTTP error status: the env leads to a path the service does not serve
        val lost = GalneroUserApiClient("localhost:${service.port}/x?", null, null, null)
        val status = runBlocking { lost.playGameServicesFlow(WithMeta("code-7", null)) }
        // A request the service answers with an error status ends as a Failure holding an
        // IOException.
        assertTrue((status as GalneroResult.Failure).exception is java.io.IOException)
        // a malformed answer
        val malformed = api.makeResult(JSONObject("""{"content":{}}""")) as GalneroResult.Failure
        assertEquals(304, malformed.errorCode)
    }

    @Test
    fun findsTheUserOfAnotherGameAndSignsUpWithIt() {
        val verse = GalneroVerseClientImp(RuntimeEnvironment.getApplication())
        // Each package gets a resolve entry for the info intent, so queryGames lists it, and a
        // provider whose authority is the package name, which is the key into rows.
        listOf(EMPTY, OTHER).forEach { pkg ->
            shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
                Intent("com.galnero.kooplyverse.action.info"),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })
            Robolectric.setupContentProvider(IdTokenProvider::class.java, pkg)
        }
        // Both packages are listed, whether or not their provider has a row.
        assertEquals(setOf(EMPTY, OTHER), verse.queryGames().awaitIdle().result.getJSONArray("games")
            .let { games -> (0 until games.length()).map { games.getString(it) }.toSet() })

        // no game with a user: a success without a user, and no call to the service
        assertNull(crossAppFlow(verse).result)

        // An EC P-256 key signs "header.payload" with SHA256withECDSA, whose output is
        // DER-encoded, matching the ES256 header.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val header = b64(JSONObject().put("alg", "ES256").toString().toByteArray())
        val payload = b64(JSONObject().put("sub", "u-42").toString().toByteArray())
        val der = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private); update("$header.$payload".toByteArray()); sign()
        }
        // The token is a JSON object holding the three base64url parts, not the dot-joined compact
        // form.
        val token = JSONObject().put("header", header).put("payload", payload).put("signature", b64(der))
        // A row holding userId, token JSON, package and creation time, in the provider's column
        // order.
        IdTokenProvider.rows[OTHER] = arrayOf("u-42", token.toString(), OTHER, 1234L)

        // "me" and "alias" are passed straight through; only the userId and token header are
        // checked.
        val user = verse.queryUser(OTHER, "me", "alias").awaitIdle().result
        assertEquals("u-42", user.getString("userId"))
        assertEquals(header, user.getJSONObject("token").getString("header"))
        val found = crossAppFlow(verse)
        assertTrue(found.isSuccessful)
        assertEquals(OTHER, found.result.getString("game"))

        // a bad DER signature fails the flow
        IdTokenProvider.rows[OTHER] = arrayOf("u-42", token.put("signature", b64(byteArrayOf(1, 2, 3))).toString(), OTHER, 1L)
        assertTrue((crossAppFlow(verse) as GalneroResult.Failure).exception is IllegalArgumentException)
    }

    /**
     * Runs the suspending crossAppFlow on Dispatchers.IO as a Task and returns its GalneroResult
     * once the task completes.
     */
    private fun crossAppFlow(verse: GalneroVerseClientImp): GalneroResult<JSONObject> =
        AsyncUtils.coroutineToTask({ verse.crossAppFlow("me", api) }, Dispatchers.IO).awaitIdle().result

    /**
     * URL-safe base64 without padding, the encoding used for JWT segments.
     */
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /**
     * Drains the main looper every 5 ms until the task completes, and fails after 20 s.
     */
    private fun <T> Task<T>.awaitIdle(): Task<T> {
        val end = System.currentTimeMillis() + 20_000
        while (!isComplete) {
            check(System.currentTimeMillis() < end) { "task did not complete" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return this
    }

    /** Another game's id-token provider: one row [userId, idToken, package, creationTime], or none. */
    class IdTokenProvider : ContentProvider() {
        companion object {
            /**
             * Shared by every provider instance and by the test, keyed by provider authority.
             */
            val rows = mutableMapOf<String, Array<Any>>()
        }

        /**
         * Returns a cursor with the four columns and one row if rows has an entry for this
         * authority, or an empty cursor if not.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("userId", "idToken", "package", "creationTime")).apply {
                rows[uri.authority]?.let { addRow(it) }
            }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private companion object {
        const val EMPTY = "com.other.empty"
        const val OTHER = "com.other.game"
    }
}
