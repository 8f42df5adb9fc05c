/*
 * Wraps a single face index, held as a String under key faceindex.
 */
package com.ralleren.ivo.data.models.requests

import com.google.gson.annotations.SerializedName

data class RiderFacesIndexBasedRequest(
    @SerializedName("faceindex")
    val faceindex: String
)
