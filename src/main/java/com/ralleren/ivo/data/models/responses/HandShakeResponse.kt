/*
 * Holds the reply to a handshake call as parsed by Gson, with each annotation mapping a
 * capitalised JSON key onto a Kotlin property. The top level carries driver, version and
 * activation flags, plus two nested types: localised message groups and a settings block.
 */
package com.ralleren.ivo.data.models.responses

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields reflectively, so a key missing from the JSON can leave a non-null Kotlin
 * property holding null. With no annotation, responseMessage is matched by its own name.
 */
data class HandShakeResponse(
    @SerializedName("DriverName")
    val driverName: String,

    @SerializedName("IVOAppDownloadLink")
    val iVOAppDownloadLink: String,

    @SerializedName("IsActivationRequired")
    val isActivationRequired: Boolean,

    @SerializedName("Language")
    val language: String,

    @SerializedName("Messages")
    val messages: List<Message>,

    @SerializedName("NewVersionAvailable")
    val newVersionAvailable: Boolean,

    @SerializedName("ResponseCode")
    val responseCode: Int,

    val responseMessage : String,

    @SerializedName("ResponseType")
    val responseType: String,

    @SerializedName("Settings")
    val settings: Settings,

    @SerializedName("TripListRefreshTimeInMins")
    val tripListRefreshTimeInMins: Int,

    @SerializedName("UserID")
    val userID: Int
) {
    /**
     * Groups messages under a language tag, which is read from the JSON key "lang" by field name.
     */
    data class Message(
        val lang: String,
        @SerializedName("Msg")
        val msg: List<Msg>
    ) {
        /**
         * Each entry pairs an application ID and a message ID with its text, all as strings.
         */
        data class Msg(
            @SerializedName("AppID")
            val appID: String,
            @SerializedName("Message")
            val message: String,
            @SerializedName("MsgID")
            val msgID: String
        )
    }

    /**
     * Every value here, timers and confidence level included, arrives as a String, so callers must
     * parse numbers themselves.
     */
    data class Settings(
        @SerializedName("FaceConfidenceLevel")
        val faceConfidenceLevel: String,

        @SerializedName("IVOAppStatusUpdateTimer")
        val iVOAppStatusUpdateTimer: String,

        @SerializedName("IVO_FCM_KEY")
        val iVOFCMKEY: String,

        @SerializedName("IVOModeOfOperation")
        val iVOModeOfOperation: String,

        @SerializedName("IVOPassword")
        val iVOPassword: String,

        @SerializedName("IVOReAttemptQRCScanTimer")
        val iVOReAttemptQRCScanTimer: String,

        @SerializedName("IVORemoveUnknownFaceTimer")
        val iVORemoveUnknownFaceTimer: String,

        @SerializedName("IVORetryKnownRiderAOBTimer")
        val iVORetryKnownRiderAOBTimer: String,

        @SerializedName("IVOTripListRefreshTimeInMins")
        val iVOTripListRefreshTimeInMins: String,

        @SerializedName("SDHSAPIURL")
        val sDHSAPIURL: String,

        @SerializedName("SDLogsPassword")
        val sDLogsPassword: String,

        @SerializedName("IVODisableFaceDataSync")
        val iVODisableFaceDataSync: String,
    )
}
