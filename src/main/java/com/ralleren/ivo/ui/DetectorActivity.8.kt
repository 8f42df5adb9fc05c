package com.ralleren.ivo.ui

import android.media.ImageReader
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.Affiliate
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.data.models.requests.RegisterRiderRequest
import com.ralleren.ivo.data.models.requests.RiderFacesIndexBasedRequest
import com.ralleren.ivo.data.models.requests.RiderFacesVehicleBasedRequest
import com.ralleren.ivo.data.models.requests.StatusUpdateRequest
import com.ralleren.ivo.data.models.responses.AffiliatesResponse
import com.ralleren.ivo.data.models.responses.RegisterRiderResponse
import com.ralleren.ivo.data.models.responses.RiderFacesIndexBasedResponse
import com.ralleren.ivo.data.models.responses.RiderFacesVehicleBasedResponse
import com.ralleren.ivo.data.models.responses.StatusUpdateResponse
import com.ralleren.ivo.services.GPSTracker
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.utils.Resource
import com.ralleren.ivo.utils.Status
import com.ralleren.ivo.utils.Utils
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {
    lateinit var progressBar: ProgressBar
    private var gpsTracker: GPSTracker? = null

    lateinit var tvFetchRiderFaces: TextView

    /**
     * Set true once a faces fetch has ended, including after an error or exception.
     */
    var facesPulledFromBackOffice = false
    /**
     * Cleared when a faces fetch fails or throws.
     */
    var isRefreshFacesInProgress = false
    private var allFacesIndex = 0

    private var affiliateList : ArrayList<Affiliate> = ArrayList()

    companion object {
        // Holds the instance as a static reference. Reading it before it has been assigned throws
        // UninitializedPropertyAccessException.
        lateinit var detectorActivity: DetectorActivity
    }

    //region API requests
    private fun getAffiliates(justListRequired : Boolean) {
        try {
            MyApplication.getInstance().utils.writeLogFile(
                "AffiliatesAPI",
                "Request : " + Utils.AFF_ID
            )
            // Each call registers a new observer tied to this activity's lifecycle. Results are
            // delivered on the main thread only while the activity is active.
            getViewModel().fetchAffiliates(Utils.AFF_ID).observe(this) { resource: Resource? ->
                if (resource != null) {
                    when (resource.status) {
                        Status.SUCCESS -> {
                            progressBar.visibility = View.GONE
                            val response = resource.data as AffiliatesResponse?
                            if (response != null) {
                                // Cleared first so that a repeated response replaces the list
                                // instead of appending duplicates.
                                affiliateList.clear()
                                // An empty familyList leaves affiliateList empty and shows neither
                                // the dialog nor the error toast. Only the response gets logged.
                                if (response.familyList.isNotEmpty()) {
                                    for (i in 0 until response.familyList.size) {
                                        val data = Affiliate()
                                        data.affiliateName =
                                            response.familyList[i].affiliateName
                                        data.affiliateID =
                                            response.familyList[i].iAffiliateID.toString()
                                        data.familyOwner =
                                            response.familyList[i].isFamilyOwner
                                        data.familyOwnerID =
                                            response.familyList[i].iFamilyOwnerID.toString()

                                        affiliateList.add(data)
                                    }
                                    // With justListRequired set, only the list is refreshed. No
                                    // affiliate is chosen, saved or initialised.
                                    if (!justListRequired) {
                                        // "-1" stands for no saved affiliate. The selection dialog
                                        // is shown only when nothing is saved and there is more
                                        // than one choice.
                                        if (MyApplication.getInstance().sharedPrefManager.selectedAffiliate.affiliateID == "-1" && affiliateList.size > 1) {
                                            showAffiliateSelectionDialog(false)
                                        } else if (affiliateList.size == 1) {
                                            MyApplication.getInstance().sharedPrefManager.saveAffiliate(
                                                affiliateList[0])
                                            Utils.AFF_ID =
                                                affiliateList[0].affiliateID
                                            basicInitialization()
                                        } else {
                                            Toasty.error(
                                                this,
                                                "No Affiliate found",
                                                Toast.LENGTH_LONG,
                                                true
                                            ).show()
                                        }
                                    }
                                }
                                MyApplication.getInstance().utils.writeLogFile(
                                    "AffiliatesAPI",
                                     "Response: $response"
                                )
                            }
                        }

                        Status.ERROR -> {
                            progressBar.visibility = View.GONE
                            MyApplication.getInstance().utils.writeLogFile(
                                "AffiliatesAPI",
                                resource.message.toString()
                            )
                            Toasty.error(
                                this,
                                "Error in AffiliatesAPI :"+resource.message,
                                Toast.LENGTH_LONG,
                                true
                            ).show()
                        }

                        Status.LOADING -> progressBar.visibility = View.VISIBLE
                        else -> {}
                    }
                }
            }
        } catch (e: Exception) {
            // Only failures raised while building or registering the request land here. Errors
            // inside observer callbacks that are delivered after this method returns are not
            // caught.
            MyApplication.getInstance().utils.writeLogFile(
                "AffiliatesAPI", ("[Exception in DetectorActivity:getAffiliates] [" +
                    e.localizedMessage + "]").trimIndent()
            )
        }
    }

    fun statusUpdateApi() {
        try {
            // If gpsTracker is null, the !! throws before any request is built. The catch below
            // only logs it, so no status update is sent and no toast is shown.
            val request = StatusUpdateRequest(
                "10.43",
                gpsTracker!!.latitude1.toString(),
                gpsTracker!!.longitude1.toString(),
                gpsTracker!!.addressLine,
                Utils.DEVICE_ID, "ONLINE"
            )

            MyApplication.getInstance().utils.writeLogFile("StatusUpdateAPI", request.toString())
            // There is no LOADING branch here, so the progress bar is only ever hidden by this
            // request.
            getViewModel().ivoStatusUpdateAPI(request).observe(this) { resource: Resource? ->
                if (resource != null) {
                    when (resource.status) {
                        Status.SUCCESS -> {
                            progressBar.visibility = View.GONE
                            val response = resource.data as StatusUpdateResponse?
                            if (response != null) {

                                // The refresh interval and activation flag are stored on every
                                // non-null success, before updateActivationStatus runs.
                                MyApplication.getInstance().utils.setTripListRefreshTime(response.tripListRefreshTimeInMins)
                                MyApplication.getInstance().utils.setActivationRequired(response.isActivationRequired)

                                updateActivationStatus(response.responseMessage)
                                // Both conditions are needed, because a newer-app flag with an
                                // empty link starts no download.
                                if(response.bIsLatestAppAvailableForDownload && response.ivoAppDownloadLink.isNotEmpty()){
                                    // This scope is not bound to the activity's lifecycle, so the
                                    // download work keeps running after the activity is destroyed.
                                    // It only starts when the server flags a newer app and gives a
                                    // non-empty link.
                                    CoroutineScope(Dispatchers.IO).launch {
                                        statusUpdateApiCoroutine(
                                            this@DetectorActivity,
                                            response
                                        )
                                    }
                                }

                                MyApplication.getInstance().utils.writeLogFile("StatusUpdateAPI", response.toString())
                            }
                        }

                        Status.ERROR -> {
                            progressBar.visibility = View.GONE
                            MyApplication.getInstance().utils.writeLogFile("StatusUpdateAPI",  resource.message.toString())
                            Toasty.error(
                                this,
                                "Error in StatusUpdateAPI :"+resource.message,
                                Toast.LENGTH_LONG,
                                true
                            ).show()
                        }
                        else -> {}
                    }
                }
            }
        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile("StatusUpdateAPI", ("[Exception in DetectorActivity:statusUpdateApi] [" +
                e.localizedMessage + "]").trimIndent()
            )
        }
    }

    fun registerRiderFaceApi(riderFace: String, recognition: FaceRecognition) {
        try {
            val langCode = MyApplication.getInstance().utils.appLanguage
            val request = RegisterRiderRequest(
                "access_android",
                "10.43",
                "true",
                riderFace,
                langCode,
                recognition.riderId,
                recognition.programId
            )

            MyApplication.getInstance().utils.writeLogFile("RegisterRiderFaceAPI", request.toString())
            getViewModel().registerRiderFaceApi(request).observe(this) { resource: Resource? ->
                if (resource != null) {
                    when (resource.status) {
                        Status.SUCCESS -> {
                            progressBar.visibility = View.GONE
                            val response = resource.data as RegisterRiderResponse?
                            if (response != null) {
                                // A responseCode of 0 counts as success. Any other code shows the
                                // server's responseMessage as an error.
                                if (response.responseCode == 0) {
                                    MyApplication.getInstance().utils.writeLogFile(
                                        "RegisterRiderFaceAPI", "${response.responseMessage}\n"
                                    )
                                    Toasty.success(
                                        this,
                                        response.responseMessage,
                                        Toast.LENGTH_LONG,
                                        true
                                    ).show()
                                } else {
                                    MyApplication.getInstance().utils.writeLogFile(
                                        "RegisterRiderFaceAPI", "${response.responseMessage}\n"
                                    )
                                    Toasty.error(
                                        this,
                                        response.responseMessage,
                                        Toast.LENGTH_LONG,
                                        true
                                    ).show()
                                }
                            }
                        }

                        Status.ERROR -> {
                            progressBar.visibility = View.GONE
                            // This error goes through utils.showToast with the API tag, where the
                            // other branches use Toasty and writeLogFile directly.
                            MyApplication.getInstance().utils.showToast(
                                this,resource.message.toString(),
                                true, "RegisterRiderFaceAPI")
                        }
                        Status.LOADING -> progressBar.visibility = View.VISIBLE
                        else -> {}
                    }
                }
            }
        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile(
                "RegisterRiderFaceAPI", ("[Exception in DetectorActivity:registerRiderFaceApi:] [" + e.localizedMessage + "]").trimIndent()
            )
        }
    }

    fun fetchRiderFacesVehicleBasedApi() {
        try {
            val request = RiderFacesVehicleBasedRequest(
                Utils.AFF_ID,
                Utils.appRefreshFirstTime.toString(),
                Utils.DEVICE_ID,
                MyApplication.getInstance().sharedPrefManager.vehicle
            )

            MyApplication.getInstance().utils.writeLogFile(
                "RiderFacesVehicleBasedAPI", request.toString()
            )
            // Shown before the request is sent. The error branch hides it, but the success branch
            // here leaves it visible.
            tvFetchRiderFaces.visibility = View.VISIBLE
            // There is no LOADING branch, so this request never shows progressBar. The error
            // branch still hides it.
            getViewModel().fetchRiderFacesVehicleBasedApi(request).observe(this) { resource: Resource? ->
                if (resource != null) {
                    when (resource.status) {
                        Status.SUCCESS -> {
                            val response = resource.data as RiderFacesVehicleBasedResponse?
                            if (response != null) {
                                // Cleared only after the first non-null success, so a failed first
                                // attempt is retried with appRefreshFirstTime still true. Every
                                // later vehicle-based request then sends "false".
                                Utils.appRefreshFirstTime = false
                                MyApplication.getInstance().utils.writeLogFile("RiderFacesVehicleBasedAPI", response.toString())
                                //start process
                                CoroutineScope(Dispatchers.IO).launch {
                                    fetchRiderFacesVehicleBasedApiCoroutine(
                                        response,
                                        this@DetectorActivity
                                    )
                                }
                            }
                        }

                        Status.ERROR -> {
                            // A failed request still marks the faces pull as finished and clears
                            // the in-progress flag, so facesPulledFromBackOffice means the attempt
                            // ended, not that faces arrived. Clearing the flag lets a later
                            // refresh start again.
                            facesPulledFromBackOffice = true
                            isRefreshFacesInProgress = false
                            progressBar.visibility = View.GONE
                            tvFetchRiderFaces.visibility = View.GONE
                            MyApplication.getInstance().utils.writeLogFile(
                                "RiderFacesVehicleBasedAPI", resource.message.toString())
                                Toasty.error(
                                this,
                                resource.message.toString(),
                                Toast.LENGTH_LONG,
                                true
                            ).show()
                        }
                        else -> Unit
                    }
                }
            }
        } catch (e: Exception) {
            // Flags are reset the same way as on an error response, so a thrown exception does not
            // leave a refresh stuck in progress.
            facesPulledFromBackOffice = true
            isRefreshFacesInProgress = false
            MyApplication.getInstance().utils.writeLogFile(
                "RiderFacesVehicleBasedAPI", ("[Exception in DetectorActivity:fetchRiderFacesVehicleBasedApi:] [" +
                    e.localizedMessage + "]").trimIndent()
            )
        }
    }

    fun fetchRiderFacesIndexBasedApi(){
        try {
            // allFacesIndex is sent as its decimal string, for example 0 becomes "0".
            val request = RiderFacesIndexBasedRequest(
                allFacesIndex.toString()
            )

            MyApplication.getInstance().utils.writeLogFile(
                "RiderFacesIndexBasedAPI", request.toString()
            )

            getViewModel().fetchRiderFacesIndexBasedApi(request).observe(this) { resource: Resource? ->
                if (resource != null) {
                    when (resource.status) {
                        Status.SUCCESS -> {
                            val response = resource.data as RiderFacesIndexBasedResponse?
                            if (response != null) {
                                // This also clears appRefreshFirstTime, so a later vehicle-based
                                // request sends "false" too.
                                Utils.appRefreshFirstTime = false
                                MyApplication.getInstance().utils.writeLogFile(
                                    "RiderFacesIndexBasedAPI", response.toString()
                                )

                                //start process
                                CoroutineScope(Dispatchers.IO).launch {
                                    fetchRiderFacesIndexBasedApiCoroutine(
                                        response,
                                        this@DetectorActivity
                                    )
                                }

                            }
                        }

                        Status.ERROR -> {
                            // As with the vehicle-based call, a failure marks the pull finished
                            // and allows another refresh. progressBar is not touched here.
                            facesPulledFromBackOffice = true
                            isRefreshFacesInProgress = false
                            tvFetchRiderFaces.visibility = View.GONE
                            MyApplication.getInstance().utils.writeLogFile(
                                "RiderFacesIndexBasedAPI", resource.message.toString())

                                Toasty.error(
                                this,
                                "Error in RiderFacesIndexBasedAPI :"+resource.message,
                                Toast.LENGTH_LONG,
                                true
                            ).show()
                        }

                        else -> Unit
                    }
                }
            }
        } catch (e: Exception) {
            // The exception path resets the same flags as an error response.
            facesPulledFromBackOffice = true
            isRefreshFacesInProgress = false
            MyApplication.getInstance().utils.writeLogFile(
                "RiderFacesIndexBasedAPI", ("[Exception in DetectorActivity:fetchRiderFacesIndexBasedApi:] [" +
                    e.localizedMessage + "]").trimIndent()
            )
        }
    }
    //endregion

}
