/*
 * Status update body of Strings whose SerializedName keys are PascalCase, unlike the camelCase
 * Kotlin properties.
 */
package com.ralleren.ivo.data.models.requests

import com.google.gson.annotations.SerializedName

/**
 * Coordinates are Strings, so callers format latitude and longitude themselves before building
 * this.
 */
data class StatusUpdateRequest(
    @SerializedName("AppVersion")
    val appVersion: String,
    @SerializedName("CurrentLat")
    val currentLat: String,
    @SerializedName("CurrentLong")
    val currentLong: String,
    @SerializedName("CurrentLoc")
    val currentLoc: String,
    @SerializedName("DeviceNum")
    val deviceNum: String,
    @SerializedName("Status")
    val status: String
)
