/*
 * Carries three string ids; unannotated, so property names would serve as JSON keys.
 */
package com.ralleren.ivo.data.models.requests

data class RiderFaceImageRequest(
    val riderid: String,
    val userid: String,
    val appid: String
)
