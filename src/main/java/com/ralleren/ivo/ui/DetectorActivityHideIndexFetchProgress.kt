package com.ralleren.ivo.ui

import android.view.View

// Hides the fetch-progress indicators once the index-based rider faces are loaded.
internal fun DetectorActivity.hideIndexFetchProgress() {
    // These are view changes, so callers post this to the main thread.
    tvFetchRiderFaces.visibility = View.GONE
    progressBar.visibility       = View.GONE
}
