package com.ralleren.ivo.ui.classifier

import android.graphics.Bitmap
import android.graphics.RectF

/** Finds objects in a square bitmap. */
interface MyObjectDetector {
    /** The detections, best first; location is in the bitmap's pixels. */
    fun recognizeImage(bitmap: Bitmap): List<Recognition>

    class Recognition(val id: String, val title: String, val confidence: Float?, val location: RectF?)
}
