package com.ralleren.ivo.classes

import android.graphics.Bitmap

/**
 * Generated equals compares embedding by array reference, not by its values.
 */
data class UnRecognizedRider(
    var uniqueID: Int,
    var trackingID: String,
    var recognizedSide: String,
    var riderKey: String,
    var riderId: String,
    var programId: String,
    var confirmationNo: String,
    var riderName: String,
    var faceBitmap: Bitmap,
    var embedding: FloatArray,
    var distance: Float,
    var recognitionTime: String,
    var announced: Boolean
)
