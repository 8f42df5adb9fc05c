/*
 * Checks on Robolectric's shadow LocationManager that GPSTracker first reports the last known GPS
 * fix. It then checks that the tracker follows a new fix once the main looper delivers it.
 */
package com.ralleren.ivo.services

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GPSTrackerTest {
    /**
     * Builds a GPS-provider Location with only latitude and longitude set.
     */
    private fun fix(latitude: Double, longitude: Double) = Location(GPS_PROVIDER).also { it.latitude = latitude; it.longitude = longitude }

    /** The position that goes with an on-boarding is the latest fix, not the cached one the tracker started from. */
    @Test
    fun liveFixReplacesTheCachedOne() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(GPS_PROVIDER, true)
        // The cached fix the tracker must read when it is created.
        locations.setLastKnownLocation(GPS_PROVIDER, fix(59.9111, 10.7528))
        val tracker = GPSTracker(app)
        assertEquals(59.9111 to 10.7528, tracker.getLatitude1() to tracker.getLongitude1())
        locations.simulateLocation(fix(59.9290, 10.7170))
        // Location updates reach listeners through the main looper, so the looper is idled before
        // the read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(59.9290 to 10.7170, tracker.getLatitude1() to tracker.getLongitude1())
    }
}
