/*
 * Holds a server reply decoded by Gson from JSON, with each annotated property bound to the key
 * named in its SerializedName. The reply carries status fields, a refresh interval and a list of
 * nested RiderFace entries.
 */
package com.ralleren.ivo.data.models.responses

import com.google.gson.annotations.SerializedName

/**
 * Gson creates this class without running its constructor, because it has no no-argument
 * constructor. So a non-null property can still hold null when its key is absent from the JSON.
 * responseMessage has no annotation and is matched by its own property name under Gson's default
 * naming.
 */
data class RiderFacesVehicleBasedResponse(
    @SerializedName("TripListRefreshTimeInMins")
    val tripListRefreshTimeInMins: Int,

    @SerializedName("Language")
    val language: String,

    @SerializedName("ResponseCode")
    val responseCode: Int,

    val responseMessage: String,

    @SerializedName("ResponseType")
    val responseType: String,

    @SerializedName("RiderFaces")
    val riderFaces: List<RiderFace>,

    @SerializedName("UserID")
    val userID: Int
) {
    /**
     * Coordinates arrive and stay as Strings, not numbers. Five face-image properties, one for
     * FaceImage and one each for its _Left, _Right, _Up and _Down variants, are each kept as a
     * String.
     */
    data class RiderFace(

        @SerializedName("PUDateTime")
        val PUDateTime: String,

        @SerializedName("PUAddress")
        val PUAddress: String,

        @SerializedName("PULat")
        val PULat: String,

        @SerializedName("PULng")
        val PULng: String,

        @SerializedName("DOAddress")
        val DOAddress: String,

        @SerializedName("DOLat")
        val DOLat: String,

        @SerializedName("DOLng")
        val DOLng: String,

        @SerializedName("DODateTime")
        val DODateTime: String,

        @SerializedName("Fare")
        val Fare: Float,

        @SerializedName("PaymentMethod")
        val PaymentMethod: String,

        @SerializedName("FaceImage")
        val straightFaceBase64: String,

        @SerializedName("FaceImage_Left")
        val leftFaceBase64: String,

        @SerializedName("FaceImage_Right")
        val rightFaceBase64: String,

        @SerializedName("FaceImage_Up")
        val upFaceBase64: String,

        @SerializedName("FaceImage_Down")
        val downFaceBase64: String,

        @SerializedName("RiderName")
        val riderName: String,

        @SerializedName("ProgramID")
        val programID: Int,

        @SerializedName("RiderID")
        val riderID: String,

        @SerializedName("ConfirmationNo")
        val confirmationNo: String,

        @SerializedName("IsOnBoardedTrip")
        val isOnBoardedTrip: Boolean,

        @SerializedName("Lang")
        val riderLang: String
    )

}
