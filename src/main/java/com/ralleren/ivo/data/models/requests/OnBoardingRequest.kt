/*
 * Gson request body for onboarding a rider. It pairs the device, vehicle, program and confirmation
 * data with the QR payload, a face image and its direction, and the current coordinates.
 */
package com.ralleren.ivo.data.models.requests

import com.google.gson.annotations.SerializedName

/**
 * Each field is a String and carries its JSON key explicitly. The keys mix cases, as with msgkey,
 * faceimage and UnknownFaceImageID, so they must match the server exactly.
 */
data class OnBoardingRequest(
    @SerializedName("AffiliateID") val affiliateID: String,
    @SerializedName("ConfirmationNo") val confirmationNo: String,
    @SerializedName("DeviceNum") val deviceNum: String,
    @SerializedName("ProgramID") val programID: String,
    @SerializedName("QRJson") val qRJson: String,
    @SerializedName("RiderID") val riderID: String,
    @SerializedName("VehNo") val vehNo: String,
    @SerializedName("msgkey") val msgkey: String,
    @SerializedName("UnknownFaceImageID") val UnknownFaceImageID: String,
    @SerializedName("faceimage") val faceimage: String,
    @SerializedName("CurrentLat") val currentLat: String,
    @SerializedName("CurrentLong") val currentLong: String,
    @SerializedName("FaceDirection") val faceDirection: String,
)
