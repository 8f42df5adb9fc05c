package com.ralleren.ivo.ui

import android.view.View

// Hides the QRC border.
internal fun DetectorActivity.hideQrcBorder() {
    // GONE also frees the border's layout space, unlike INVISIBLE.
    qrcBorder.visibility = View.GONE
}
