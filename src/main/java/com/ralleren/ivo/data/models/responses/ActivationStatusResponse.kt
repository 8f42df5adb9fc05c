/*
 * Holds the device activation reply as a Gson-mapped data class. responseMessage alone has no
 * SerializedName, so its JSON key follows the field name under the Gson naming policy.
 */
package com.ralleren.ivo.data.models.responses

import com.google.gson.annotations.SerializedName

data class ActivationStatusResponse(
    @SerializedName("IsDeviceActivated")
    val isDeviceActivated: Boolean,
    @SerializedName("Language")
    val language: String,
    @SerializedName("ResponseCode")
    val responseCode: Int,
    val responseMessage: String,
    @SerializedName("ResponseType")
    val responseType: String,
    @SerializedName("UserID")
    val userID: Int
)
