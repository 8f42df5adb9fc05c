/*
 * Runs a TensorFlow Lite classifier on one bitmap and returns every label with its score, highest
 * first. create reads the labels and loads the model on four threads, and recognizeImage then
 * reuses that interpreter on each call.
 */
package com.ralleren.ivo.ui.models

import android.content.res.AssetManager
import android.graphics.Bitmap
import com.ralleren.ivo.facenet.model.bitmapToFloatBuffer
import com.ralleren.ivo.facenet.model.loadModelFile
import com.ralleren.ivo.ui.classifier.MaskClassifier
import org.tensorflow.lite.Interpreter

/** The mask classifier: one probability per label of the label file. */
class TFFaceMaskDetectionModel private constructor(
    private val interpreter: Interpreter,
    private val labels: List<String>,
    private val inputSize: Int
) : MaskClassifier {

    override fun recognizeImage(bitmap: Bitmap): List<MaskClassifier.Recognition> {
        val output = Array(1) { FloatArray(labels.size) }
        interpreter.run(bitmapToFloatBuffer(bitmap, inputSize), output)
        // The id is the label's index as a string, so it still names the right label after the
        // sort.
        return labels.indices.map { MaskClassifier.Recognition(it.toString(), labels[it], output[0][it]) }
            .sortedByDescending { it.confidence }
    }

    companion object {
        fun create(assetManager: AssetManager, modelFilename: String, labelFilename: String, inputSize: Int): MaskClassifier {
            // Takes the name with or without the asset URI prefix. Blank lines are dropped, so
            // they do not take an output slot.
            val labels = assetManager.open(labelFilename.removePrefix("file:///android_asset/"))
                .bufferedReader().use { reader -> reader.readLines().filter { it.isNotBlank() } }
            val interpreter = Interpreter(loadModelFile(assetManager, modelFilename), Interpreter.Options().setNumThreads(4))
            return TFFaceMaskDetectionModel(interpreter, labels, inputSize)
        }
    }
}
