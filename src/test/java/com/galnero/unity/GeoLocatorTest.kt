package com.galnero.unity

import com.galnero.standin.GeoServiceStandIn
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeoLocatorTest {
    @Test
    fun locatesThroughTheFirstEndpointAndFailsOnAnErrorStatus() {
        // The test writes into the shared array, so this copy is what the finally block puts back
        // for any later user of GeoLocator.
        val saved = GeoLocator.endpoints.copyOf()
        // The second endpoint takes connections but never answers; it goes away after 5 s.
        val silent = ServerSocket(0, 1, InetAddress.getByName("localhost"))
        thread(isDaemon = true) { Thread.sleep(5000); silent.close() }
        GeoServiceStandIn().start().use { geo ->
            try {
                GeoLocator.endpoints[0] = geo.url to 1000
                GeoLocator.endpoints[1] = "http://localhost:${silent.localPort}/" to 60_000
                val started = System.currentTimeMillis()
                val location = runBlocking { GeoLocator().getGeoLocation() }
                assertEquals("ZZ", location.result.getString("country"))
                // The answer does not wait for the silent endpoint.
                assertTrue(System.currentTimeMillis() - started < 3000)
                assertFalse(runBlocking { GeoLocator().getGeoLocation("${geo.url}missing", 1000) }.isSuccessful)
            } finally {
                saved.copyInto(GeoLocator.endpoints)
            }
        }
    }
}
