/*
 * Holds the status reply that Gson builds from JSON, mapping capitalised keys such as
 * ResponseCode, UserID and TripListRefreshTimeInMins onto camel-case Kotlin properties.
 */
package com.ralleren.ivo.data.models.responses

import com.google.gson.annotations.SerializedName

/**
 * bIsLatestAppAvailableForDownload and responseMessage carry no SerializedName, so Gson matches
 * them only to JSON keys spelled exactly like these property names, case included, unlike the
 * annotated fields.
 */
data class StatusUpdateResponse(val bIsLatestAppAvailableForDownload: Boolean,
                                @SerializedName("IVOAppDownloadLink")
                                val iVOAppDownloadLink: String,
                                @SerializedName("IsActivationRequired")
                                val isActivationRequired: Boolean,
                                @SerializedName("Language")
                                val language: String,
                                @SerializedName("ResponseCode")
                                val responseCode: Int,
                                val responseMessage: String,
                                @SerializedName("ResponseType")
                                val responseType: String,
                                @SerializedName("TripListRefreshTimeInMins")
                                val tripListRefreshTimeInMins: Int,
                                @SerializedName("UserID")
                                val userID: Int)
