/*
 * Maps the affiliate reply from JSON through Gson: the FamilyList array becomes Family entries
 * alongside the shared response code, type, language and user ID fields.
 */
package com.ralleren.ivo.data.models.responses

import com.google.gson.annotations.SerializedName

data class AffiliatesResponse(
    @SerializedName("FamilyList")
    val familyList: List<Family>,
    @SerializedName("Language")
    val language: String,
    @SerializedName("ResponseCode")
    val responseCode: Int,
    val responseMessage: String,
    @SerializedName("ResponseType")
    val responseType: String,
    @SerializedName("UserID")
    val userID: Int
) {
    /**
     * iAffiliateID, iFamilyOwnerID and isFamilyOwner have no SerializedName, so their JSON keys
     * follow the field names.
     */
    data class Family(
        @SerializedName("AffiliateName")
        val affiliateName: String,
        val iAffiliateID: Int,
        val iFamilyOwnerID: Int,
        val isFamilyOwner: Boolean
    )
}
