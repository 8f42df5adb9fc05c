/*
 * Triggers the detector activity's status update call each time it runs.
 */
package com.ralleren.ivo.ui

class IvoStatusUpdateTask(private val activity: DetectorActivity) {
    fun run() {
        activity.statusUpdateApi()
    }
}
