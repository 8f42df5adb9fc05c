package com.ralleren.ivo.ui

import android.view.View
import com.ralleren.ivo.MyApplication

// Called after the vehicle-based faces are loaded. Hides the progress indicators,
// and on the first fetch with face data sync enabled, starts the index-based fetch.
internal fun DetectorActivity.finishVehicleFetch() {
    tvFetchRiderFaces.visibility = View.GONE
    progressBar.visibility       = View.GONE

    // This runs only once. The flag is cleared before the index-based fetch starts, so later
    // vehicle fetches take the else branch.
    if (facesUpdateFirstTime &&
        MyApplication.getInstance().utils.enableFaceDataSync
    ) {
        // The label comes back during the index-based fetch, but the progress bar stays hidden.
        tvFetchRiderFaces.visibility = View.VISIBLE
        facesUpdateFirstTime      = false
        // Stays false until loadIndexRiderFaces sets it to true after its loop.
        facesPulledFromBackOffice  = false
        isRefreshFacesInProgress   = true
        fetchRiderFacesIndexBasedApi()
    } else {
        facesPulledFromBackOffice = true
        isRefreshFacesInProgress  = false
    }
}
