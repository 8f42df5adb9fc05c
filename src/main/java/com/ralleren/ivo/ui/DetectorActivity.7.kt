package com.ralleren.ivo.ui

import android.graphics.RectF
import android.media.ImageReader
import android.util.Size
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.DownloadFile
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.classes.IVOMessageToSpeak
import com.ralleren.ivo.data.models.requests.HandShakeRequest
import com.ralleren.ivo.services.GPSTracker
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.services.websocket.WebSocketManager
import com.ralleren.ivo.utils.Status
import com.ralleren.ivo.utils.Utils
import es.dmoral.toasty.Toasty
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {

    internal lateinit var progressBar : ProgressBar
    private lateinit var tvStatus: TextView

    private var isSameQRC = false
    private var isIvoAppUpdating = false
    private var gpsTracker: GPSTracker? = null

    private fun invalidQRCMessage(riderID: String, isInvalidRiderId: Boolean) {
        try {
            if (!isSameQRC) {
                isSameQRC = true
                val recognition = FaceRecognition(riderID, "", "", 1.0f, RectF())
                addMessage(riderID, if (isInvalidRiderId) MyApplication.getInstance().utils.selectMessageFromVerbalList("InvalidRiderId", MyApplication.getInstance().utils.appLanguage, "", recognition) else MyApplication.getInstance().utils.selectMessageFromVerbalList("invalidQRC", MyApplication.getInstance().utils.appLanguage, "", recognition), MyApplication.getInstance().utils.appLanguage)
                // Allow the message again once the QRC re-attempt timer has elapsed
                val scheduler = Executors.newSingleThreadScheduledExecutor()
                scheduler.schedule({
                    isSameQRC = false
                }, MyApplication.getInstance().utils.iVOReAttemptQRCScanTimer * 1000, TimeUnit.MILLISECONDS)
            }
        } catch (e: Exception) {
            val message = "[Exception in DetectorActivity:invalidQRCMessage]  [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", message)
        }
    }

    override fun getDesiredPreviewFrameSize(): Size {
        return if (MyApplication.getInstance().utils.getDeviceOrientation(this) == 1) {
            DESIRED_PREVIEW_SIZE
        } else {
            MyApplication.getInstance().utils.getScreenWidthHeight(this)
        }
    }

    private fun updateActivationStatus(statusMessage : String) {
        try {
            tvStatus.text = statusMessage.toString() + "\nIMEI: " + Utils.DEVICE_ID
            if (MyApplication.getInstance().utils.isActivationRequired) {
                tvStatus.visibility = View.VISIBLE
                addMessage("", statusMessage, MyApplication.getInstance().utils.appLanguage)
            } else {
                tvStatus.visibility = View.GONE
            }
        } catch (e: Exception) {
            val message = "[Exception in DetectorActivity:updateActivationStatus] [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("ActivationStatusUpdate", message)
        }
    }

    internal fun downloadNewApp(appLink: String) {
        try {
            if(!isIvoAppUpdating){
                if(MyApplication.getInstance().utils.isLatestAppDownloaded){
                    val recognition = FaceRecognition("", "", "", 10.0f, RectF())
                    addMessage("", MyApplication.getInstance().utils.selectMessageFromVerbalList("AppUpdateDownloaded", MyApplication.getInstance().utils.appLanguage, "", recognition), MyApplication.getInstance().utils.appLanguage)
                } else if (appLink.endsWith(".apk")) {
                    DownloadFile().execute(appLink)
                }
            }
        } catch (e: Exception) {
            isIvoAppUpdating = false
            val message = "[Exception in DetectorActivity:downloadNewApp] [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DownloadApp", message)
        }
    }

    fun handShakeApi() {
        try {
            val handShakeRequest = HandShakeRequest(
                Utils.AFF_ID,
                "10.43",
                gpsTracker?.latitude1.toString(),
                gpsTracker!!.addressLine,
                gpsTracker!!.longitude1.toString(),
                "",
                Utils.DEVICE_ID,
                MyApplication.getInstance().utils.deviceName,
                MyApplication.getInstance().FcmTokenId,
                MyApplication.getInstance().sharedPrefManager.vehicle
            )
            MyApplication.getInstance().utils.writeLogFile("HandShakeAPI", handShakeRequest.toString())
            viewModel!!.handShakeAPI(handShakeRequest).observe(this) { listResource ->
                if (listResource != null) {
                    when (listResource.status!!) {
                        Status.SUCCESS -> {
                            progressBar!!.visibility = View.GONE
                            val handShakeResponse = listResource.data
                            if (handShakeResponse != null) {
                                if (handShakeResponse.language.isNotEmpty()) {
                                    MyApplication.getInstance().utils.appLanguage = handShakeResponse.language
                                }
                                MyApplication.getInstance().utils.isActivationRequired = handShakeResponse.isActivationRequired
                                MyApplication.getInstance().utils.driverName = handShakeResponse.driverName
                                updateActivationStatus(handShakeResponse.responseMessage)
                                if (handShakeResponse.responseCode == -7) {
                                    Toasty.error(this, handShakeResponse.responseMessage, Toasty.LENGTH_LONG, true).show()
                                    vehicleInputDialog()
                                } else if (!MyApplication.getInstance().utils.isActivationRequired && handShakeResponse.responseCode != -7) {
                                    WebSocketManager.init(Utils.BASE_URL + "ws/" + Utils.DEVICE_ID, this)
                                    WebSocketManager.connect()
                                    MyApplication.getInstance().utils.sdLogsPassword = handShakeResponse.settings.sdLogsPassword
                                    MyApplication.getInstance().utils.iVOPassword = handShakeResponse.settings.ivoPassword
                                    MyApplication.getInstance().utils.IVO_FCM_KEY = handShakeResponse.settings.ivofcmkey
                                    MyApplication.getInstance().utils.iVOModeOfOperation = handShakeResponse.settings.ivoModeOfOperation
                                    MyApplication.getInstance().utils.FACE_CONFIDENCE_LEVEL = handShakeResponse.settings.faceConfidenceLevel.toDouble()
                                    MyApplication.getInstance().utils.enableFaceDataSync = MyApplication.getInstance().sharedPrefManager.enableFaceDataSync && !handShakeResponse.settings.ivoDisableFaceDataSync.toBoolean()

                                    if (MyApplication.getInstance().sharedPrefManager.sdhsUrl == "") {
                                        Utils.BASE_URL = if (handShakeResponse.settings.sdhsapiurl.endsWith("/")) {
                                            handShakeResponse.settings.sdhsapiurl
                                        } else {
                                            handShakeResponse.settings.sdhsapiurl + "/"
                                        }
                                    } else {
                                        Utils.BASE_URL = MyApplication.getInstance().sharedPrefManager.sdhsUrl
                                    }

                                    MyApplication.getInstance().utils.tripListRefreshTime = handShakeResponse.settings.ivoTripListRefreshTimeInMins.toLong()
                                    MyApplication.getInstance().utils.iVOAppStatusUpdateTimer = handShakeResponse.settings.ivoAppStatusUpdateTimer.toLong()
                                    MyApplication.getInstance().utils.iVOReAttemptQRCScanTimer = handShakeResponse.settings.ivoReAttemptQRCScanTimer.toLong()
                                    MyApplication.getInstance().utils.iVORemoveUnknownFaceTimer = handShakeResponse.settings.ivoRemoveUnknownFaceTimer.toInt()
                                    MyApplication.getInstance().utils.iVORetryKnownRiderAOBTimer = handShakeResponse.settings.ivoRetryKnownRiderAOBTimer.toInt()
                                    MyApplication.getInstance().utils.spokenMessageToRemove = MyApplication.getInstance().utils.iVORemoveUnknownFaceTimer

                                    MyApplication.getInstance().sharedPrefManager.saveSettingPassword(handShakeResponse.settings.ivoPassword)
                                    MyApplication.getInstance().sharedPrefManager.saveIvoOperationMode(MyApplication.getInstance().utils.iVOModeOfOperation.toInt())
                                    Utils.setAppRefreshFirstTime(true)
                                    fetchRidersFacesScheduler()
                                    getAffiliates(true)
                                    ivoStatusUpdateScheduler(MyApplication.getInstance().utils.iVOAppStatusUpdateTimer)
                                    for (langs in handShakeResponse.messages) {
                                        for (m in langs.msg) {
                                            if (m.appID == "IVO" && m.msgID.isNotEmpty() && !m.msgID.isBlank()) {
                                                when (m.msgID + ":" + langs.lang) {
                                                    "DriverGreeting:en", "invalidQRC:en", "UnknownRemoveFaceMask:en", "InvalidRiderId:en", "Greeting:en",  "AppUpdateDownloaded:en", "CouldNotRecognize:en" -> {
                                                        Utils.syncedVerbalMessages[m.msgID + ":" + langs.lang] = IVOMessageToSpeak(langs.lang, m.message.trim())
                                                    }
                                                    else -> {
                                                        Utils.syncedVerbalMessages[m.msgID + ":" + langs.lang] = IVOMessageToSpeak(langs.lang, m.message.trim())
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    val recognition = FaceRecognition("", "", "", 1.0f, RectF())
                                    addMessage("", MyApplication.getInstance().utils.selectMessageFromVerbalList("DriverGreeting", MyApplication.getInstance().utils.appLanguage, "", recognition), MyApplication.getInstance().utils.appLanguage)
                                    MyApplication.getInstance().utils.writeLogFile("HandShakeAPI", handShakeResponse.toString())
                                    if (handShakeResponse.newVersionAvailable) {
                                        if (handShakeResponse.iVOAppDownloadLink.isNotEmpty()) {
                                            CoroutineScope(Dispatchers.IO).launch {
                                                MyApplication.getInstance().utils.downloadNewVersion(this@DetectorActivity, handShakeResponse)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        Status.ERROR -> {
                            lifecycleScope.launch {
                                MyApplication.getInstance().utils.showHandShakeError(this@DetectorActivity)
                            }
                            progressBar!!.visibility = View.GONE
                            MyApplication.getInstance().utils.writeLogFile("HandShakeAPI", listResource.message.toString())
                            Toasty.error(this, "Error in HandShakeAPI :" + listResource.message, Toasty.LENGTH_LONG, true).show()
                        }

                        Status.LOADING -> {
                            progressBar!!.visibility = View.VISIBLE
                    }
                    }
                }
            }
        } catch (e: Exception) {
            // Retry the handshake after a short delay
            lifecycleScope.launch {
                delay(5000)
                handShakeApi()
            }
            val message = "[Exception in DetectorActivity:handShakeApi] [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("HandShakeAPI", message)
        }
    }

    companion object {
        private val DESIRED_PREVIEW_SIZE = Size(1280, 720)
        lateinit var detectorActivity: DetectorActivity
    }
}
