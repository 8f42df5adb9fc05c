/*
 * Gson fills the rider face image reply into these fields through the SerializedName keys, and
 * unannotated fields match their own names under Gson's default naming.
 */
package com.ralleren.ivo.data.models.responses

import com.google.gson.annotations.SerializedName

/**
 * The image arrives as Base64 text in base64imagedatastring, and this class does not decode it.
 */
data class RiderFaceImageResponse(
    @SerializedName("AppID")
    val appID: String,
    val base64imagedatastring: String,
    @SerializedName("Language")
    val language: String,
    @SerializedName("ProgramID")
    val programID: String,
    @SerializedName("ResponseCode")
    val responseCode: Int,
    val responseMessage: String,
    @SerializedName("ResponseType")
    val responseType: String,
    @SerializedName("RiderID")
    val riderID: String,
    @SerializedName("UserID")
    val userID: Int
)
