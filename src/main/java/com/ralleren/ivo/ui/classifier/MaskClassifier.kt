package com.ralleren.ivo.ui.classifier

import android.graphics.Bitmap

/** Classifies a face crop as masked or not. */
interface MaskClassifier {
    /** All classes, best first. */
    fun recognizeImage(bitmap: Bitmap): List<Recognition>

    /** id is the class index in the label file ("1" is the mask class), title its label. */
    class Recognition(val id: String, val title: String, val confidence: Float)
}
