/*
 * Runs one object-detection pass on the activity, then starts QR code processing when the QR
 * border is visible or clears QR graphics otherwise.
 */
package com.ralleren.ivo.ui

import android.view.View

class ProcessImageTask(private val activity: DetectorActivity) {
    fun run() {
        try {
            activity.detectObjects()
            if (activity.qrcBorder.visibility == View.VISIBLE) {
                activity.qrcIsFirstTry = true
                activity.qrcProcessing()
            } else {
                activity.graphicOverlay!!.clearQRCGraphics()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reset outside the try, so the flag is cleared whether or not detection threw.
        DetectorActivity.objectDetectionInProcess = false
    }
}
