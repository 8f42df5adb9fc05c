/*
 * Rider registration fields, all non-null Strings; without SerializedName, Gson would use these
 * property names as JSON keys.
 */
package com.ralleren.ivo.data.models.requests

data class RegisterRiderRequest(
    val appid: String,
    val appversion: String,
    val bEnableEnhancedSecurity: String,
    val base64imagedatastring: String,
    val language: String,
    val riderid: String,
    val userid: String
)
