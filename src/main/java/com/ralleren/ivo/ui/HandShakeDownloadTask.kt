/*
 * Starts the detector activity's app download using the download link carried by a handshake
 * response.
 */
package com.ralleren.ivo.ui

import com.ralleren.ivo.data.models.responses.HandShakeResponse

class HandShakeDownloadTask(
    private val activity: DetectorActivity,
    private val handShakeResponse: HandShakeResponse
) {
    fun run() {
        activity.downloadNewApp(handShakeResponse.iVOAppDownloadLink)
    }
}
