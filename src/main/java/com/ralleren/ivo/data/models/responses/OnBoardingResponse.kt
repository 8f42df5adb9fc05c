/*
 * Maps the onboarding reply from JSON through Gson. It pairs the shared response fields with the
 * rider, program, confirmation and face-image details listed under the AOB section.
 */
package com.ralleren.ivo.data.models.responses

import com.google.gson.annotations.SerializedName

/**
 * Not every parameter has a default, so Gson has no no-arg constructor to call. The "en" and empty
 * defaults therefore apply only when this class is built from Kotlin code.
 */
data class OnBoardingResponse(
    @SerializedName("AOBSuccessful")
    val aoBSuccessful: Boolean,
    @SerializedName("Language")
    var language: String = "en",
    @SerializedName("ResponseCode")
    val responseCode: Int,
    val responseMessage: String,
    @SerializedName("ResponseType")
    val responseType: String,
    @SerializedName("UserID")
    val userID: Int,
    @SerializedName("msgkey")
    val msgkey: String,

    //AOB Response
    @SerializedName("RiderID")
    val riderID: String,
    @SerializedName("ProgramID")
    val programID: String,
    @SerializedName("ConfirmationNo")
    var confirmationNo: String = "",
    @SerializedName("UnknownFaceImageID")
    val unknownFaceImageID: String,
    @SerializedName("RiderName")
    var riderName: String,
    @SerializedName("FaceDirection")
    val faceDirection: String,
    @SerializedName("RiderLang")
    val riderLang: String
)
