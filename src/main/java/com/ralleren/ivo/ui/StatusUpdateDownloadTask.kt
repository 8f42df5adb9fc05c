/*
 * Starts the detector activity's app download using the link from a status update response, as the
 * handshake download task does.
 */
package com.ralleren.ivo.ui

import com.ralleren.ivo.data.models.responses.StatusUpdateResponse

class StatusUpdateDownloadTask(
    private val activity: DetectorActivity,
    private val statusUpdateResponse: StatusUpdateResponse
) {
    fun run() {
        activity.downloadNewApp(statusUpdateResponse.iVOAppDownloadLink)
    }
}
