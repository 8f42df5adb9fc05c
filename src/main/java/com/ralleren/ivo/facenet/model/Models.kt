package com.ralleren.ivo.facenet.model

/**
 * The face recognition model in assets. Its embeddings are L2-normalised, so the L2 distance lies in 0..2:
 * the same face gives about 0.2, other faces about 1.0 and more; a face matches below 0.6 (cosine
 * similarity 0.82 is the same bound).
 */
object Models {
    val FACENET = ModelInfo("FaceNet-512", "facenet_512.tflite", 0.82f, 0.6f, 512, 160)
}
