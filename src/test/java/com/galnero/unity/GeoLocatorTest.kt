package com.galnero.unity

import com.galnero.standin.GeoServiceStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeoLocatorTest {
    @Test
    fun locatesThroughTheFirstEndpointAndFailsOnAnErrorStatus() {
        val saved = GeoLocator.endpoints.copyOf()
        GeoServiceStandIn().start().use { geo ->
            try {
                GeoLocator.endpoints[0] = geo.url to 1000
                GeoLocator.endpoints[1] = "${geo.url}missing" to 1000
                val location = runBlocking { GeoLocator().getGeoLocation() }
                assertEquals("ZZ", location.result.getString("country"))
                assertFalse(runBlocking { GeoLocator().getGeoLocation("${geo.url}missing", 1000) }.isSuccessful)
            } finally {
                saved.copyInto(GeoLocator.endpoints)
            }
        }
    }
}
