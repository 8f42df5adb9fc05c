/*
 * Gson fills the rider registration reply into these fields through the SerializedName keys, while
 * responseMessage has no annotation and so matches its own field name under Gson's default naming.
 */
package com.ralleren.ivo.data.models.responses

import com.google.gson.annotations.SerializedName

data class RegisterRiderResponse(
    @SerializedName("AppID")
    val appID: String,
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
