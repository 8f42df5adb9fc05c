/*
 * Runs the detector activity's QR code processing step once per invocation.
 */
package com.ralleren.ivo.ui

class ScanQrcTask(private val activity: DetectorActivity) {
    fun run() {
        activity.qrcProcessing()
    }
}
