/*
 * Retrofit builds each call from these annotations. The suspend functions wait without blocking
 * the caller's thread and return the response body converted to the declared type, throwing on a
 * network failure or a non-2xx status. Each POST sends its request object as the body through the
 * Retrofit instance's converter.
 */
package com.ralleren.ivo.data.api

import com.ralleren.ivo.data.models.requests.HandShakeRequest
import com.ralleren.ivo.data.models.requests.OnBoardingRequest
import com.ralleren.ivo.data.models.requests.RegisterRiderRequest
import com.ralleren.ivo.data.models.requests.RiderFacesIndexBasedRequest
import com.ralleren.ivo.data.models.requests.RiderFacesVehicleBasedRequest
import com.ralleren.ivo.data.models.requests.StatusUpdateRequest
import com.ralleren.ivo.data.models.responses.AffiliatesResponse
import com.ralleren.ivo.data.models.responses.HandShakeResponse
import com.ralleren.ivo.data.models.responses.OnBoardingResponse
import com.ralleren.ivo.data.models.responses.RegisterRiderResponse
import com.ralleren.ivo.data.models.responses.RiderFacesIndexBasedResponse
import com.ralleren.ivo.data.models.responses.RiderFacesVehicleBasedResponse
import com.ralleren.ivo.data.models.responses.StatusUpdateResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The back office's REST API, relative to Utils.BASE_URL. */
interface ApiService {

    /**
     * The paths have no leading slash, so Retrofit appends them to the base URL's path instead of
     * resolving them from the host root.
     */
    @POST("handshake")
    suspend fun handShake(@Body request: HandShakeRequest): HandShakeResponse

    /**
     * A GET carries no body, so the id goes into the URL as ?AffiliateID=, which Retrofit
     * URL-encodes.
     */
    @GET("affiliates")
    suspend fun fetchAffiliates(@Query("AffiliateID") affiliateId: String): AffiliatesResponse

    @POST("statusupdate")
    suspend fun statusUpdate(@Body request: StatusUpdateRequest): StatusUpdateResponse

    @POST("registerriderface")
    suspend fun registerRiderFace(@Body request: RegisterRiderRequest): RegisterRiderResponse

    @POST("riderfaces/vehicle")
    suspend fun riderFacesVehicleBased(@Body request: RiderFacesVehicleBasedRequest): RiderFacesVehicleBasedResponse

    @POST("riderfaces/index")
    suspend fun riderFacesIndexBased(@Body request: RiderFacesIndexBasedRequest): RiderFacesIndexBasedResponse

    @POST("onboarding")
    suspend fun autoOnBoarding(@Body request: OnBoardingRequest): OnBoardingResponse
}
