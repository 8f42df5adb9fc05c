/*
 * Request body sent to the server holding only the device number, under the JSON key DeviceNum.
 */
package com.ralleren.ivo.data.models.requests

import com.google.gson.annotations.SerializedName

data class ActivationStatusRequest (
    @SerializedName("DeviceNum")val deviceNum: String,
)
