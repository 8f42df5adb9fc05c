package com.ralleren.ivo.facenet.model

import android.content.Context
import org.tensorflow.lite.Interpreter

/** Loads the mask model from assets; the app classifies masks through TFFaceMaskDetectionModel. */
class MaskDetectionModel(context: Context) {
    private val interpreter = Interpreter(loadModelFile(context.assets, "mask_detector.tflite"), Interpreter.Options())
}
