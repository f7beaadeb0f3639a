package com.elvelin.sirius.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.ConfigServer
import standin.TelemetryReceiver

/** The SDK start through A11: config from hosts, static or seed, and the telemetry it sends. */
@RunWith(RobolectricTestRunner::class)
class A11Test {
    /**
     * The scheduler is shared by every scope setUp hands out. Its currentTime shows how much
     * virtual time the retries took.
     */
    private val scheduler = TestCoroutineScheduler()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<AutoCloseable>()

    @Before
    fun setUp() {
        // Virtual time: the retry backoff passes at once.
        A11.newScope = { CoroutineScope(SupervisorJob() + StandardTestDispatcher(scheduler)) }
        // The device is online.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
    }

    /**
     * This is captured when the instance is constructed, before setUp replaces newScope, so
     * tearDown can put the original back.
     */
    private val defaultScope = A11.newScope

    @After
    fun tearDown() {
        A11.newScope = defaultScope
        servers.forEach { it.close() }
    }

    private fun <T : AutoCloseable> T.used() = also { servers += it }

    /**
     * The telemetry block carries the receiver's base URL and public key, with detail in eDFE. The
     * g block sets cCC to "FI".
     */
    private fun config(receiver: TelemetryReceiver, detail: Boolean = false) =
        """{"tC":{"bU":"${receiver.baseUrl()}","pK":"${receiver.publicKey()}","eDFE":$detail},"g":{"cCC":"FI"}}"""

    /** Runs the SDK's coroutines, the main looper and the I/O in flight until [done]. */
    private fun runUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Runs every task due in virtual time, including the retry delays.
            scheduler.advanceUntilIdle()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Lets whatever is still pending run out. */
    private fun settle() = repeat(40) {
        scheduler.advanceUntilIdle()
        Thread.sleep(5)
    }

    private fun TelemetryReceiver.eventIds() = events.map { JSONObject(it.json).getString("eventId") }

    /**
     * Only values are URL-decoded. A pair without "=" maps the whole text to itself.
     */
    private fun URI.params() = rawQuery.split("&").associate {
        it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    @Test
    fun initWithHostsFetchesTheConfigAndSendsOneInitEvent() {
        val receiver = TelemetryReceiver.accepting().used()
        val down = ConfigServer.failing(503, "down").used()
        val server = ConfigServer.serving(config(receiver)).used()
        A11.privacy.setChildDirected(true)
        A11.publisherProvidedSignals.setUserId("user-7")

        // The failing host is listed first, so the working one is only reached after it fails.
        A11.init(app, "app-key-1", listOf(down.url(), server.url()))
        runUntil { receiver.events.isNotEmpty() }
        settle()

        // The failing host is asked once before the next host is tried.
        assertEquals(1, down.requests.size)
        val params = server.requests.single().params()
        assertEquals("app-key-1", params["aK"])
        assertEquals("user-7", params["u"])
        assertTrue(params.keys.containsAll(listOf("aV", "lV", "aId", "oV", "dM", "cCF", "sdk")))
        assertEquals(listOf("api-sdk-init"), receiver.eventIds())
        assertEquals("/telemetry/init", receiver.events.single().path)
        // Marking the user as child-directed puts cd=1 on the telemetry query.
        assertEquals("cd=1", receiver.events.single().query)
        assertEquals("app-key-1", JSONObject(receiver.events.single().json).getString("aK"))
        assertEquals(1, receiver.posts.get())

        // A config without a telemetry part sends no telemetry.
        A11.init(app, "app-key-1", """{"g":{"cCC":"FI"}}""")
        // The post count stays at 1 after this init.
        settle()
        assertEquals(1, receiver.posts.get())
    }

    @Test
    fun badRequestsGiveOneFailureEventWithTheMessage() {
        val receiver = TelemetryReceiver.accepting().used()
        // Both hosts answer 400 with the same message.
        val hosts = List(2) { ConfigServer.failing(400, "unknown app key").used().url() }

        A11.init(app, "app-key-4", config(receiver, detail = true), hosts)
        // Two events arrive. The assertions below require exactly one of them to be the failure.
        runUntil { receiver.events.size == 2 }
        settle()

        assertEquals(2, receiver.posts.get())
        val failure = receiver.events.single { it.path == "/telemetry/failure" }
        val payload = JSONObject(failure.json)
        assertEquals("api-sdk-failure", payload.getString("eventId"))
        // The failure event carries the server's response body as its message.
        assertEquals("unknown app key", payload.getString("errorMessage"))
        assertEquals("app-key-4", payload.getJSONObject("eventData").getString("aK"))
    }

    @Test
    fun aFailingReceiverGetsOneTryAndFourRetries() {
        val receiver = TelemetryReceiver.failing(503).used()

        A11.init(app, "app-key-5", config(receiver))
        // Five posts means the first try plus four retries.
        runUntil { receiver.posts.get() == 5 }
        settle()

        assertEquals(5, receiver.posts.get())
        // The retry delays are 10, 20, 30 and 60 seconds, so at least 120,000 ms of virtual time
        // must pass.
        assertTrue(scheduler.currentTime >= (10 + 20 + 30 + 60) * 1000L)
    }

    @Test
    fun aProcessStartOnANewUtcDaySendsOneHeartbeat() {
        val receiver = TelemetryReceiver.accepting().used()
        A11.init(app, "app-key-6", config(receiver))
        runUntil { receiver.events.isNotEmpty() }
        // The activity is created, started and resumed, then stopped, so the restart below counts
        // as coming back to the foreground.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().stop()

        // The day of the init event becomes yesterday.
        val today = Math.floorDiv(System.currentTimeMillis(), 86_400_000L)
        // Writing yesterday as the tracker's last day makes the next foreground start fall on a
        // new day.
        app.getSharedPreferences(A11.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putLong("com.elvelin.inventory.navidad.a11.telemetry.heartbeat.UtcDayTracker.lastDay", today - 1).commit()
        activity.restart()
        runUntil { receiver.events.size == 2 }
        // A second stop and restart on the same day must not post another heartbeat.
        activity.stop().restart()
        settle()

        assertEquals(listOf("api-sdk-init", "int-heartbeat"), receiver.eventIds())
        // The heartbeat is posted to the same init path as the init event.
        assertEquals("/telemetry/init", receiver.events[1].path)
        assertEquals(2, receiver.posts.get())
    }
}
