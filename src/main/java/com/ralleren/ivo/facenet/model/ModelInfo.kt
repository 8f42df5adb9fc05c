/*
 * Groups a model's name, asset file, cosine and L2 thresholds, embedding size and image size.
 */
package com.ralleren.ivo.facenet.model

class ModelInfo (
    val name: String,
    val assetsFilename: String,
    val cosineThreshold: Float,
    val l2Threshold: Float,
    val embeddingSize: Int,
    val imageSize: Int
)
