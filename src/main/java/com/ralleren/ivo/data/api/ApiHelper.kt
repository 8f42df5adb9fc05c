/*
 * Passes each call straight to ApiService with the same argument and returns its response, so
 * callers depend on this class instead of the Retrofit interface. Nothing is caught here: a failed
 * request or error status thrown by the Retrofit call reaches the calling coroutine.
 */
package com.ralleren.ivo.data.api

import com.ralleren.ivo.data.models.requests.HandShakeRequest
import com.ralleren.ivo.data.models.requests.OnBoardingRequest
import com.ralleren.ivo.data.models.requests.RegisterRiderRequest
import com.ralleren.ivo.data.models.requests.RiderFacesIndexBasedRequest
import com.ralleren.ivo.data.models.requests.RiderFacesVehicleBasedRequest
import com.ralleren.ivo.data.models.requests.StatusUpdateRequest

class ApiHelper(private val apiService: ApiService) {

    suspend fun handShake(request: HandShakeRequest) = apiService.handShake(request)

    /**
     * affiliateId is sent as the AffiliateID query parameter, not in a body.
     */
    suspend fun fetchAffiliates(affiliateId: String) = apiService.fetchAffiliates(affiliateId)

    suspend fun statusUpdate(request: StatusUpdateRequest) = apiService.statusUpdate(request)

    suspend fun registerRiderFace(request: RegisterRiderRequest) = apiService.registerRiderFace(request)

    suspend fun riderFacesVehicleBased(request: RiderFacesVehicleBasedRequest) =
        apiService.riderFacesVehicleBased(request)

    suspend fun riderFacesIndexBased(request: RiderFacesIndexBasedRequest) =
        apiService.riderFacesIndexBased(request)

    suspend fun autoOnBoarding(request: OnBoardingRequest) = apiService.autoOnBoarding(request)
}
