package com.ralleren.ivo.ui.viewmodel

import android.content.Intent
import android.net.Uri
import android.util.Patterns
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.classes.FileWriterITC
import com.ralleren.ivo.data.api.ApiHelper
import com.ralleren.ivo.data.models.requests.HandShakeRequest
import com.ralleren.ivo.data.models.requests.OnBoardingRequest
import com.ralleren.ivo.data.models.requests.RegisterRiderRequest
import com.ralleren.ivo.data.models.requests.RiderFacesIndexBasedRequest
import com.ralleren.ivo.data.models.requests.RiderFacesVehicleBasedRequest
import com.ralleren.ivo.data.models.requests.StatusUpdateRequest
import com.ralleren.ivo.ui.DetectorActivity
import com.ralleren.ivo.utils.Resource
import com.ralleren.ivo.utils.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The back-office calls of DetectorActivity, the rider list it matches faces against with its
 * Room cache, and the handlers of pushed messages (WebSocket and Firebase threads).
 */
class DetectorViewModel(private val apiHelper: ApiHelper) : ViewModel() {

    fun handShakeAPI(request: HandShakeRequest) = call { apiHelper.handShake(request) }

    fun fetchAffiliates(affiliateId: String) = call { apiHelper.fetchAffiliates(affiliateId) }

    fun ivoStatusUpdateAPI(request: StatusUpdateRequest) = call { apiHelper.statusUpdate(request) }

    fun registerRiderFaceApi(request: RegisterRiderRequest) = call { apiHelper.registerRiderFace(request) }

    fun fetchRiderFacesVehicleBasedApi(request: RiderFacesVehicleBasedRequest) =
        call { apiHelper.riderFacesVehicleBased(request) }

    fun fetchRiderFacesIndexBasedApi(request: RiderFacesIndexBasedRequest) =
        call { apiHelper.riderFacesIndexBased(request) }

    fun autoOnBoardingAPI(request: OnBoardingRequest) = call { apiHelper.autoOnBoarding(request) }

    // LOADING at once, then SUCCESS with the answer or ERROR with its message.
    private fun <T> call(api: suspend () -> T): LiveData<Resource<T>> {
        val result = MutableLiveData<Resource<T>>(Resource.loading(null))
        viewModelScope.launch(Dispatchers.IO) {
            result.postValue(
                try {
                    Resource.success(api())
                } catch (e: Exception) {
                    Resource.error(null, e.message ?: "Error Occurred!")
                }
            )
        }
        return result
    }

    // Riders are one entry per rider id, program id and confirmation no, as the activity keys them.
    private fun sameRider(a: FaceRecognition, b: FaceRecognition) =
        a.riderId == b.riderId && a.programId == b.programId && a.confirmationNo == b.confirmationNo

    private fun riders() = DetectorActivity.detectorActivity.riderListFromBackOffice

    // The cache writes run one at a time, in the order they are asked for: saveFaceInLocalDb looks
    // a rider's row up before it inserts, so two writes of one rider at once would both insert.
    private val cacheWrites = Mutex()

    private fun sync(block: suspend () -> Unit) {
        MyApplication.getInstance().faceSyncHelper?.add(viewModelScope.launch { cacheWrites.withLock { block() } })
    }

    // Adds the rider, or replaces its entry, in the list faces are matched against, and caches it.
    fun register(recognition: FaceRecognition) {
        val riders = riders()
        synchronized(riders) {
            riders.removeAll { sameRider(it, recognition) }
            riders.add(recognition)
        }
        sync { MyApplication.getInstance().utils.saveFaceInLocalDb(MyApplication.getContext(), recognition) }
    }

    fun remove(recognition: FaceRecognition) {
        val riders = riders()
        synchronized(riders) { riders.removeAll { sameRider(it, recognition) } }
        sync { MyApplication.getInstance().utils.deleteFaceFromDb(MyApplication.getContext(), recognition) }
    }

    // False when the rider's entry was made from a live face that must not be replaced.
    fun allowFaceUpdate(recognition: FaceRecognition): Boolean {
        val riders = riders()
        return synchronized(riders) { riders.firstOrNull { sameRider(it, recognition) }?.isAllowImageUpdate ?: true }
    }

    fun onFetchRiderFaces(message: String, log: String) {
        MyApplication.getInstance().utils.writeLogFile("PushMessage", log)
        val activity = DetectorActivity.detectorActivity
        activity.runOnUiThread { activity.refreshTripList(false, "", "", "") }
    }

    fun onRemoveRiderFace(riderId: String, programId: String, confirmationNo: String, message: String, log: String) {
        MyApplication.getInstance().utils.writeLogFile("PushMessage", log)
        val activity = DetectorActivity.detectorActivity
        activity.runOnUiThread { activity.refreshTripList(true, riderId, programId, confirmationNo) }
    }

    fun onResetCache(log: String) {
        MyApplication.getInstance().utils.writeLogFile("PushMessage", log)
        val activity = DetectorActivity.detectorActivity
        activity.runOnUiThread { activity.clearAllFaces() }
    }

    fun onAudioAnnouncement(message: String, log: String, language: String) {
        MyApplication.getInstance().utils.writeLogFile("PushMessage", log)
        DetectorActivity.detectorActivity.addMessage("", message, language)
    }

    // Shares the log files, to the e-mail address in the message when it holds one.
    fun onSendLogsEmail(message: String, log: String) {
        val utils = MyApplication.getInstance().utils
        utils.writeLogFile("PushMessage", log)
        val activity = DetectorActivity.detectorActivity
        activity.runOnUiThread {
            try {
                val uris = ArrayList<Uri>()
                for (file in FileWriterITC.getAllFiles() ?: emptyArray()) {
                    uris.add(FileProvider.getUriForFile(activity, "ralleren.ivo.access.provider", file))
                }
                val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
                intent.type = "text/plain"
                val address = Patterns.EMAIL_ADDRESS.matcher(message)
                if (address.find()) intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address.group()))
                intent.putExtra(Intent.EXTRA_SUBJECT, "IVO logs " + Utils.DEVICE_ID)
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivity(intent)
            } catch (e: Exception) {
                utils.writeLogFile("PushMessage", "[Exception in DetectorViewModel:onSendLogsEmail] [${e.localizedMessage}]")
            }
        }
    }
}
