/*
 * Gson request body for the handshake. It reports the device, the app version, the vehicle, the
 * affiliate and the current location, and each field is written under the capitalized JSON key
 * given in its annotation.
 */
package com.ralleren.ivo.data.models.requests

import com.google.gson.annotations.SerializedName

/**
 * Every field is a non-null String, so the coordinates are sent as JSON strings rather than
 * numbers.
 */
data class HandShakeRequest (
    @SerializedName("AffiliateID") val affiliateID: String,
    @SerializedName("AppVersion") val appVersion: String,
    @SerializedName("CurrentLat") val currentLat: String,
    @SerializedName("CurrentLoc") val currentLoc: String,
    @SerializedName("CurrentLong") val currentLong: String,
    @SerializedName("Description") val description: String,
    @SerializedName("DeviceNum") val deviceNum: String,
    @SerializedName("Model") val model: String,
    @SerializedName("PMRegistrationKey") val pMRegistrationKey: String,
    @SerializedName("VehNo") val vehNo: String,
)
