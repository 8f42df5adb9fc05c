/*
 * Runs an SSD detector on one bitmap. recognizeImage scales the bitmap to the square input and
 * packs each pixel's red, green and blue into a direct buffer, as bytes or as normalised floats.
 * It then runs the four-output model and turns the reported detections into labelled boxes in
 * input pixels. create reads the label asset and loads the model, and both live as long as the
 * object.
 */
package com.ralleren.ivo.ui.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import com.ralleren.ivo.facenet.model.loadModelFile
import com.ralleren.ivo.ui.classifier.MyObjectDetector
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter

/**
 * An SSD object detector (TensorFlow Object Detection API). Its outputs: boxes (top, left, bottom, right in
 * 0..1), class indices, scores and the number of detections. A class index is a line of the label file
 * after its first ("???") line.
 */
class TFLiteObjectDetectionAPIModel private constructor(
    private val interpreter: Interpreter,
    private val labels: List<String>,
    private val inputSize: Int,
    private val isQuantized: Boolean
) : MyObjectDetector {

    override fun recognizeImage(bitmap: Bitmap): List<MyObjectDetector.Recognition> {
        // Scaling ignores aspect ratio, so boxes are in the square inputSize frame, not the source
        // bitmap's.
        val scaled = if (bitmap.width == inputSize && bitmap.height == inputSize) bitmap
            else Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, true)
        val pixels = IntArray(inputSize * inputSize)
        scaled.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize)
        // One byte per channel when quantized, else a 4-byte float: a 300 px input needs 270,000
        // or 1,080,000 bytes.
        val input = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * (if (isQuantized) 1 else 4)).order(ByteOrder.nativeOrder())
        for (pixel in pixels) {
            for (shift in intArrayOf(16, 8, 0)) {
                val value = pixel shr shift and 0xFF
                // Floats map 0..255 onto -1..1: 0 gives -1 and 255 gives 1.
                if (isQuantized) input.put(value.toByte()) else input.putFloat((value - 127.5f) / 127.5f)
            }
        }
        input.rewind()
        val locations = Array(1) { Array(NUM_DETECTIONS) { FloatArray(4) } }
        val classes = Array(1) { FloatArray(NUM_DETECTIONS) }
        val scores = Array(1) { FloatArray(NUM_DETECTIONS) }
        val count = FloatArray(1)
        interpreter.runForMultipleInputsOutputs(arrayOf(input), mapOf(0 to locations, 1 to classes, 2 to scores, 3 to count))
        // Takes at most NUM_DETECTIONS entries, however many the model reports.
        return (0 until minOf(NUM_DETECTIONS, count[0].toInt())).map { i ->
            val box = locations[0][i]
            // The +1 skips the label file's first line. Boxes arrive as top, left, bottom, right
            // and are reordered into RectF's left, top, right, bottom.
            MyObjectDetector.Recognition(
                i.toString(), labels[classes[0][i].toInt() + 1], scores[0][i],
                RectF(box[1] * inputSize, box[0] * inputSize, box[3] * inputSize, box[2] * inputSize)
            )
        }
    }

    companion object {
        private const val NUM_DETECTIONS = 10

        fun create(context: Context, modelFilename: String, labelFilename: String, inputSize: Int, isQuantized: Boolean): MyObjectDetector {
            val labels = context.assets.open(labelFilename).bufferedReader().use { it.readLines() }
            val interpreter = Interpreter(loadModelFile(context.assets, modelFilename), Interpreter.Options().setNumThreads(4))
            return TFLiteObjectDetectionAPIModel(interpreter, labels, inputSize, isQuantized)
        }
    }
}
