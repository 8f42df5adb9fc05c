package com.ralleren.ivo.facenet.model

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter

/**
 * Runs the FaceNet model from assets: a face bitmap in, its embedding (modelInfo.embeddingSize floats) out.
 * No GPU delegate is used, so useGpu has no effect.
 */
class FaceNetModel(context: Context, private val modelInfo: ModelInfo, useGpu: Boolean, useXNNPack: Boolean) {

    private val interpreter = Interpreter(
        loadModelFile(context.assets, modelInfo.assetsFilename),
        Interpreter.Options().setNumThreads(4).setUseXNNPACK(useXNNPack)
    )

    fun getFaceEmbedding(image: Bitmap): FloatArray {
        val output = Array(1) { FloatArray(modelInfo.embeddingSize) }
        interpreter.run(bitmapToFloatBuffer(image, modelInfo.imageSize), output)
        return output[0]
    }
}

internal fun loadModelFile(assets: AssetManager, fileName: String): ByteBuffer {
    val bytes = assets.open(fileName).use { it.readBytes() }
    val model = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder())
    model.put(bytes)
    model.rewind()
    return model
}

/** The bitmap scaled to size x size, as RGB floats in -1..1. */
internal fun bitmapToFloatBuffer(image: Bitmap, size: Int): ByteBuffer {
    val scaled = if (image.width == size && image.height == size) image else Bitmap.createScaledBitmap(image, size, size, true)
    val pixels = IntArray(size * size)
    scaled.getPixels(pixels, 0, size, 0, 0, size, size)
    val buffer = ByteBuffer.allocateDirect(size * size * 3 * 4).order(ByteOrder.nativeOrder())
    for (pixel in pixels) {
        buffer.putFloat(((pixel shr 16 and 0xFF) - 127.5f) / 127.5f)
        buffer.putFloat(((pixel shr 8 and 0xFF) - 127.5f) / 127.5f)
        buffer.putFloat(((pixel and 0xFF) - 127.5f) / 127.5f)
    }
    buffer.rewind()
    return buffer
}
