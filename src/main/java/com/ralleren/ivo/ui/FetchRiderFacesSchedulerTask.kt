/*
 * Runs the detector activity's vehicle-based rider face fetch each time it is invoked.
 */
package com.ralleren.ivo.ui

class FetchRiderFacesSchedulerTask(private val activity: DetectorActivity) {
    fun run() {
        activity.fetchRiderFacesVehicleBasedApi()
    }
}
