/*
 * Tracks the device position through Android's LocationManager and turns it into coordinates and a
 * reverse-geocoded address. All setup runs during construction: it picks the GPS provider, or else
 * the network one, registers this object for updates, and seeds location with the most accurate
 * last-known fix. Later fixes arrive through onLocationChanged and overwrite the location,
 * latitude and longitude fields that the getters and geocoder helpers read. stopUsingGPS removes
 * the listener that construction registered.
 */
package com.ralleren.ivo.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import com.ralleren.ivo.MyApplication
import ralleren.ivo.R
import java.io.IOException
import java.util.Locale

class GPSTracker(private val mContext: Context) : LocationListener {
    private val tag: String = GPSTracker::class.java.name

    // flag for GPS status
    var isGPSEnabled = false

    // flag for network status
    var isNetworkEnabled = false

    // flag for GPS tracking status
    var isGPSTrackingEnabled = false
    /**
     * The latest fix, or null until one is known; while it is null the geocoder helpers return
     * nothing and latitude and longitude keep 0.0.
     */
    var location: Location? = null

    var latitude = 0.0

    var longitude = 0.0


    /**
     * Name of the chosen provider; it stays empty when neither GPS nor network is enabled, and
     * then registration and seeding are both skipped.
     */
    private var providerInfo: String = ""

    // Declaring a Location Manager
    private lateinit var locationManager: LocationManager

    /**
     * The address helpers only read the first result, so only one is requested.
     */
    private var geocoderMaxResults = 1

    /**
     * Minimum movement in metres between updates; it is converted to Float when updates are
     * requested.
     */
    private val MIN_DISTANCE_CHANGE_FOR_UPDATES: Long = 10

    /**
     * Minimum interval between updates in milliseconds: 1000 * 30 = 30 000, that is 30 seconds.
     */
    private val minimumTimeForUpdates = (1000 * 30).toLong()

    init {
        // Because this runs in the constructor, registration and seeding are done before any
        // getter can be called.
        initialization()
    }

    @SuppressLint("MissingPermission")
    private fun initialization() {
        // Any exception is logged and swallowed, so the flags and fields keep whatever values were
        // set before the failure.
        try {
            locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // GPS is preferred when both providers are on; if neither is on, isGPSTrackingEnabled
            // stays false.
            if (isGPSEnabled) {
                this.isGPSTrackingEnabled = true
                providerInfo = LocationManager.GPS_PROVIDER
            } else if (isNetworkEnabled) {
                this.isGPSTrackingEnabled = true
                providerInfo = LocationManager.NETWORK_PROVIDER
            }

            //start getting the location information
            if (providerInfo.isNotEmpty()) {
                // Without fine or coarse permission it returns quietly: nothing is registered,
                // location stays null and the coordinates stay 0.0.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                // From here on, onLocationChanged replaces the seeded fix each time the chosen
                // provider reports.
                locationManager.requestLocationUpdates(
                    providerInfo,
                    minimumTimeForUpdates,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES.toFloat(),
                    this
                )
                // Seeds a fix instead of waiting for the first update, checking the last-known
                // location of every enabled provider, not only the chosen one.
                var bestLocation: Location? = null
                locationManager =
                    mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val providers = locationManager.getProviders(true)
                for (provider in providers) {
                    val  location = locationManager.getLastKnownLocation(provider) ?: continue
                    // A smaller accuracy value is a tighter radius, so for example a 5 m network
                    // fix beats a 20 m GPS fix.
                    if (bestLocation == null || location.accuracy < bestLocation.accuracy) {
                        bestLocation = location
                    }
                }
                this.location = bestLocation
                // If no provider had a last fix, bestLocation is null and the coordinates stay
                // 0.0.
                updateGPSCoordinates()
            }
        } catch (e: Exception) {
            val log = """[Exception in GPSTracker:initialization] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("GPSTracker", log)
            Log.e(tag, "Impossible to connect to LocationManager", e)
        }
    }

    /**
     * Each geocoded part makes its own geocoder call, so one summary runs three lookups. An
     * unknown country or city prints as "null" and an unknown address as an empty string. Any
     * exception gives an empty summary.
     */
    fun getLocationSummary(): String {
        return try {
            ("Lat :" + latitude.toString() + " \nLong: " + longitude.toString() + " \nCountry: " + getCountryName()
                    + " \nCity: " + getLocality()
                    + " \nAddress: " + getAddressLine())
        } catch (e: Exception) {
            val strLog = """[Exception in GPSTracker:getLocation] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("GPSTracker", strLog)
            ""
        }
    }

    private fun updateGPSCoordinates() {
        if (location != null) {
            latitude = location!!.latitude
            longitude = location!!.longitude
        }
    }

    /**
     * Refreshes the field from the current fix before returning it; with no fix it returns the
     * stored value, 0.0 at first.
     */
    fun getLatitude1(): Double {
        if (location != null) {
            latitude = location!!.latitude
        }
        return latitude
    }

    fun getLongitude1(): Double {
        if (location != null) {
            longitude = location!!.longitude
        }
        return longitude
    }

    fun getIsGPSTrackingEnabled(): Boolean {
        return isGPSTrackingEnabled
    }

    /**
     * Stops further updates to this listener; location and the coordinates keep their last values.
     */
    @SuppressLint("MissingPermission")
    fun stopUsingGPS() {
        locationManager.removeUpdates(this)
    }


    /**
     * Any failure while building or showing the dialog is logged and swallowed rather than thrown
     * to the caller.
     */
    fun showSettingsAlert() {
        try {
            val alertDialog = AlertDialog.Builder(mContext)
            alertDialog.setTitle("GPS Alert")
            alertDialog.setMessage("Please Turn ON GPS")
            alertDialog.setPositiveButton("Settings") { _, _ ->
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                mContext.startActivity(intent)
            }
            alertDialog.setNegativeButton(R.string.cancel) { dialog: DialogInterface, _ -> dialog.cancel() }
            alertDialog.show()
        } catch (e: Exception) {
            val log = """[Exception in GPSTracker:showSettingsAlert] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("GPSTracker", log)
        }
    }

    /**
     * Returns null when there is no location yet or the lookup throws IOException. Results use
     * English names whatever the device locale, and at most geocoderMaxResults entries.
     */
    private fun getGeocoderAddress(): List<Address?>? {
        if (location != null) {
            val geocoder = Geocoder(mContext, Locale.ENGLISH)
            var addresses: List<Address?>? = null
            // Looks up the stored latitude and longitude fields, not location itself. Only
            // IOException is caught here, so other exceptions reach the caller.
            try {
                /**
                 * Geocoder.getFromLocation - Returns an array of Addresses
                 * that are known to describe the area immediately surrounding the given latitude and longitude.
                 */
                addresses = geocoder.getFromLocation(latitude, longitude, geocoderMaxResults)
                return addresses
            } catch (e: IOException) {
                Log.e(tag, "Impossible to connect to Geocoder", e)
                val log = """[Exception in GPSTracker:getGeocoderAddress] [${e.localizedMessage}]""".trimIndent()
                MyApplication.getInstance().utils.writeLogFile("GPSTracker", log)
            }
        }
        return null
    }

    /**
     * Returns the first line of the first result, or an empty string when there is no fix, no
     * result or the lookup fails.
     */
    fun getAddressLine(): String {
        var addressLine = ""
        val addresses = getGeocoderAddress()
        if (addresses != null && addresses.isNotEmpty()) {
            val address = addresses[0]
            addressLine = address!!.getAddressLine(0) // If any additional address line present than only, check with max available address lines by getMaxAddressLineIndex()
        }
        return addressLine
    }

    /**
     * Unlike getAddressLine, it returns null rather than an empty string when there is no result.
     */
    private fun getLocality(): String? {
        var locality: String? = null
        val addresses = getGeocoderAddress()
        if (addresses != null && addresses.isNotEmpty()) {
            val address = addresses[0]
            locality = address!!.locality
        }
        return locality
    }

    private fun getCountryName(): String? {
        var countryName: String? = null
        val addresses = getGeocoderAddress()
        if (addresses != null && addresses.isNotEmpty()) {
            val address = addresses[0]
            countryName = address!!.countryName
        }
        return countryName
    }

    /**
     * A live fix replaces the seeded one, for the coordinates and for the geocoder lookups.
     */
    override fun onLocationChanged(location: Location) {
        // Exceptions are logged here instead of being thrown back into the location callback.
        try {
            this.location = location
            latitude = location.latitude
            longitude = location.longitude
        } catch (e: Exception) {
            val log = """[Exception in GPSTracker:onLocationChanged] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("GPSTracker", log)
        }
    }

    /**
     * Provider changes are ignored, so isGPSEnabled, isNetworkEnabled and isGPSTrackingEnabled
     * keep their values from construction.
     */
    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
