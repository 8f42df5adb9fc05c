/*
 * Vehicle-based lookup fields, each a String; SerializedName maps the camelCase properties to
 * PascalCase JSON keys.
 */
package com.ralleren.ivo.data.models.requests

import com.google.gson.annotations.SerializedName

/**
 * AppRefreshFirstTime is a String, so any flag value goes out as text.
 */
data class RiderFacesVehicleBasedRequest(
    @SerializedName("AffiliateID")
    val affiliateID: String,
    @SerializedName("AppRefreshFirstTime")
    val appRefreshFirstTime: String,
    @SerializedName("DeviceNum")
    val deviceNum: String,
    @SerializedName("VehNo")
    val vehNo: String
)
