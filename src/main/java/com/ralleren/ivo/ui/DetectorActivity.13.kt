package com.ralleren.ivo.ui

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.ImageReader
import android.os.Build
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.classes.FaceSample
import com.ralleren.ivo.classes.RecognizedRider
import com.ralleren.ivo.classes.UnRecognizedRider
import com.ralleren.ivo.facenet.model.FaceNetModel
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.utils.Utils
import es.dmoral.toasty.Toasty
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {

    private var newFaces = 0
    private var totalFaces = 0

    private var totalKnownF = 0
    private var totalUnknownF = 0

    private var totalKnownL = 0
    private var totalUnknownL = 0

    private var totalKnownR = 0
    private var totalUnknownR = 0

    private var totalKnownU = 0
    private var totalUnknownU = 0

    private var totalKnownD = 0
    private var totalUnknownD = 0

    private var sampleCollected = 0
    private var sampleKnown = 0
    private var bestSample = 0
    private var uniqueFaces = 0
    private var badFaces = 0

    private var allowPushUpdates = false
    private var allowPushMessageTimerTask: TimerTask? = null
    private val allowPushMessageTimer = Timer()

    private var unRecognizeTimeList: ConcurrentHashMap<Int, String> = ConcurrentHashMap()
    private lateinit var riderListFromBackOffice: ArrayList<FaceRecognition>

    private var recognizedRiderRecognitions: ConcurrentHashMap<Int, FaceRecognition> = ConcurrentHashMap()
    private val recognizedRiders = ConcurrentHashMap<String, RecognizedRider>()

    private var unknownRecognizedRecognitions: ConcurrentHashMap<Int, FaceRecognition> = ConcurrentHashMap()
    private val unRecognizedRiders: ConcurrentHashMap<String, UnRecognizedRider> = ConcurrentHashMap()

    private lateinit var allTrackingIdList: ConcurrentHashMap<Int, FaceSample>
    lateinit var faceNetModel: FaceNetModel

    private var settingsDialog: Dialog? = null
    var isRefreshFacesInProgress = false

    private var currentTrackingID = 0

    private var isOnBoardingInProcess = false
    private var lastHour: String? = null

    /**
     * Registers a face as an Unknown rider under the lowest free number and queues a spoken
     * message. Returns null when no embedding can be made or an exception is logged.
     */
    private fun addUnrecognizedFace(unknownFaceRecognition: FaceRecognition): UnRecognizedRider? {
        try {
            // The embedding is computed only when absent. If it is still null afterwards, nothing
            // is registered.
            if (unknownFaceRecognition.embedding == null) {
                unknownFaceRecognition.embedding = faceNetModel.getFaceEmbedding(unknownFaceRecognition.straightFaceBitmap)
            }

            if (unknownFaceRecognition.embedding != null) {
                // Put unknown rider in Unrecognized rider list and Show Unknown Name
                var i = 1
                // Finds the lowest free number starting at 1, which lets numbers freed by
                // deleteUnknownRider be reused. With keys "1" and "3" it stops at 2. With keys "1"
                // and "2" it stops at 3 because the bound is size + 1.
                while (i < unRecognizedRiders.size + 1 && unRecognizedRiders.containsKey(i.toString())) {
                    i++
                }

                unknownFaceRecognition.unknownFaceId = i.toString()
                unknownFaceRecognition.riderName = "Unknown$i"
                unknownFaceRecognition.color = Color.RED
                // The id adds i to the current millis, so riders created in the same millisecond
                // get different ids.
                val unRecognizedRider = UnRecognizedRider(
                    i,
                    unknownFaceRecognition.trackingId,
                    unknownFaceRecognition.recognizedSide,
                    (System.currentTimeMillis() + i).toString(),
                    "0",
                    "0",
                    "",
                    "Unknown$i",
                    unknownFaceRecognition.straightFaceBitmap,
                    unknownFaceRecognition.embedding,
                    unknownFaceRecognition.distance.toFloat(),
                    MyApplication.getInstance().utils.currentDateTime(MyApplication.getInstance().utils.getIVORemoveUnknownFaceTimer()),
                    true
                )

                unRecognizedRiders[i.toString()] = unRecognizedRider
                unknownFaceRecognition.aobTime = unRecognizedRider.recognitionTime

                // Store this face recognition info for this rider by tracking ID in map
                unknownRecognizedRecognitions[unknownFaceRecognition.trackingId.toInt()] = unknownFaceRecognition

                // Add to message list
                val tts = MyApplication.getInstance().utils.selectMessageFromVerbalList("CouldNotRecognize", unknownFaceRecognition.riderLanguage, "Unknown" + unknownFaceRecognition.unknownFaceId, unknownFaceRecognition)
                addMessage(unknownFaceRecognition.unknownFaceId, tts, unknownFaceRecognition.riderLanguage)
                return unRecognizedRider
            }
        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", "[Exception in DetectorActivity:handleUnrecognizedFace]" + e.localizedMessage)
        }
        return null
    }

    private fun deleteUnknownRider() {
        // ConcurrentHashMap iteration tolerates removing entries inside the loop.
        for ((key, unRecognizedRider) in unRecognizedRiders) {
            try {
                if (unRecognizedRiders.isNotEmpty()) {
                    val diff = MyApplication.getInstance().utils.getTimeDiffFromNow(unRecognizedRider.recognitionTime, true)
                    // A non-negative diff from the stored time ends the entry. Both maps are
                    // cleared together so the tracking-ID map never points at a removed rider.
                    if (diff >= 0) {
                        unknownRecognizedRecognitions.remove(unRecognizedRider.trackingID.toInt())
                        unRecognizedRiders.remove(key)
                    }
                }
            } catch (e: Exception) {
                MyApplication.getInstance().utils.writeLogFile("DetectorActivity", "Exception in DetectorActivity:deleteUnknownRider: " + e.localizedMessage)
            }
        }
    }

    fun recognitionTableEntry(forcedEntry: Boolean) {
        try {
            val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val currentDateTime = timeFormat.format(Date())
            val currentHour = currentDateTime.split(":")[0]
            val currentMinute = currentDateTime.split(":")[1]

            // Writes at most once per hour, during minute 00. lastHour stops repeats, so calls at
            // 14:00:10 and 14:00:40 write once. A forced entry also sets lastHour, which
            // suppresses that hour's scheduled row.
            if (forcedEntry || (currentHour != lastHour && currentMinute == "00")) {
                // Sum of the per-direction known and unknown counters only.
                val total = totalKnownF + totalKnownL + totalKnownR + totalKnownU + totalKnownD + totalUnknownF + totalUnknownL + totalUnknownR + totalUnknownU + totalUnknownD
                // Tab-separated row of 18 columns; the order must stay in step with whatever reads
                // the RecognitionResult log.
                val dataStr = totalFaces.toString() + "\t" + sampleCollected + "\t" + sampleKnown + "\t" + bestSample + "\t" + uniqueFaces + "\t" + badFaces + "\t" + newFaces + "\t" + totalKnownF + "\t" + totalKnownL + "\t" + totalKnownR + "\t" + totalKnownU + "\t" + totalKnownD + "\t" + totalUnknownF + "\t" + totalUnknownL + "\t" + totalUnknownR + "\t" + totalUnknownU + "\t" + totalUnknownD + "\t" + total
                MyApplication.getInstance().utils.writeLogFile("RecognitionResult", dataStr)
                lastHour = currentHour
            }
        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", """[Exception in DetectorActivity:recognitionTableEntry] [${e.localizedMessage}]""".trimIndent())
        }
    }

    fun clearAllFaces() {
        try {
            // Posted to the UI thread because this may be called from a background thread.
            runOnUiThread {
                Toasty.info(this@DetectorActivity, "Cache Reset successful.!", Toast.LENGTH_LONG).show()
            }

            // If a lateinit list is not yet set, this throws, the exception is logged, and the
            // restart is skipped.
            riderListFromBackOffice.clear()
            recognizedRiders.clear()
            unRecognizedRiders.clear()
            recognizedRiderRecognitions.clear()
            allTrackingIdList.clear()
            unknownRecognizedRecognitions.clear()
            unRecognizeTimeList.clear()

            // Dismiss settings screen if it's open
            if (settingsDialog != null) {
                if (settingsDialog!!.isShowing) {
                    settingsDialog?.dismiss()
                }
            }

            // Restart APP so all face should be reset
            triggerRebirth()

        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", """[Exception in DetectorActivity:clearAllFaces] [${e.localizedMessage}]""".trimIndent())
        }
    }

    private fun triggerRebirth() {
        val intent = Intent(this, DetectorActivity::class.java)
        // NEW_TASK together with CLEAR_TASK drops the current task, so a fresh activity starts
        // with empty state.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    fun refreshTripList(deleteRider: Boolean, riderId: String, programId: String, confirmationNo: String) {
        try {
            if (allowPushMessageTimerTask != null) {
                allowPushMessageTimerTask?.cancel()
                allowPushMessageTimer.purge()
            }

            allowPushMessageTimerTask = object : TimerTask() {
                override fun run() {
                    allowPushUpdates = true
                }
            }

            // Debounce: each call cancels the pending task, so allowPushUpdates turns true only
            // after 3000 ms pass with no further call.
            allowPushMessageTimer.schedule(allowPushMessageTimerTask!!, 3000)

            // Check if it's ok to Process and has not already been done AND not getting update for same rider within 3 seconds
            if (allowPushUpdates) {
                // Cleared at once so that later calls in the same window fall through.
                allowPushUpdates = false

                // Check if need to remove the current Rider
                if (deleteRider) {
                    MyApplication.getInstance().utils.writeLogFile("RiderRecords", "refreshTripList :Should remove trip")

                    // Remove this rider from currently Boarding Rider List
                    recognizedRiders.remove(riderId + programId + confirmationNo)

                    // Also drops the face currently being onboarded, whatever rider it belongs to.
                    recognizedRiderRecognitions.remove(currentTrackingID)
                    unknownRecognizedRecognitions.remove(currentTrackingID)
                    allTrackingIdList.remove(currentTrackingID)
                    isOnBoardingInProcess = false

                    // Remove this rider from Back office rider's list
                    for (faceRecognition in riderListFromBackOffice) {
                        // The null check keeps rows without a programId from matching.
                        if (faceRecognition.programId != null && faceRecognition.riderId == riderId && faceRecognition.programId == programId && faceRecognition.confirmationNo == confirmationNo) {
                            MyApplication.getInstance().utils.writeLogFile("RiderRecords", "Rider removed:" + faceRecognition.riderData())
                            riderListFromBackOffice.remove(faceRecognition)

                            recognizedRiderRecognitions.remove(faceRecognition.trackingId.toInt())
                            unknownRecognizedRecognitions.remove(faceRecognition.trackingId.toInt())
                            allTrackingIdList.remove(faceRecognition.trackingId.toInt())
                            // The break is required. Removing from the ArrayList during a for-each
                            // would throw ConcurrentModificationException on the next step.
                            break
                        } else {
                            MyApplication.getInstance().utils.writeLogFile("RiderRecords", "refreshTripList :Trip not matched: Rider: $riderId - Program:$programId - ConfNo:$confirmationNo")
                        }
                    }
                }

                // Now reload all trip list
                if (!isRefreshFacesInProgress) {
                    // Set before fetching so that concurrent refreshes skip starting another
                    // fetch.
                    isRefreshFacesInProgress = true
                    Utils.appRefreshFirstTime = false
                    fetchRidersFacesScheduler()
                }
            }

        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", """[Exception in DetectorActivity:refreshTripList] [${e.localizedMessage}]""".trimIndent())
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100) {
            try {
                if (grantResults.isNotEmpty()) {
                    val locationAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED
                    // The indices follow the order of the permissions sent with request 100. Fewer
                    // than five results throw here, and the exception is logged below.
                    val coarseLocationAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED
                    val cameraAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED
                    val readPhoneState = grantResults[3] == PackageManager.PERMISSION_GRANTED
                    val writeState = grantResults[4] == PackageManager.PERMISSION_GRANTED

                    // && binds tighter than ||, so location counts as denied only when both fine
                    // and coarse are denied.
                    if (!locationAccepted && !coarseLocationAccepted || !cameraAccepted || !readPhoneState || !writeState) {
                        Snackbar.make(findViewById(android.R.id.content), "Permission Denied, Please allow all permissions.", Snackbar.LENGTH_LONG).show()

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Asks again only while the system will still show a rationale. After
                            // "don't ask again" no new request is made.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) || shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                MyApplication.getInstance().utils.requestPermission(this@DetectorActivity, 100)
                            }
                        }

                    } else {
                        Snackbar.make(findViewById(android.R.id.content), "All permissions granted..!", Snackbar.LENGTH_LONG).show()
                        basicInitialization()
                    }

                }
            } catch (e: Exception) {
                MyApplication.getInstance().utils.writeLogFile("DetectorActivity", "Exception in DetectorActivity:onRequestPermissionsResult: " + e.localizedMessage)
            }

        }
    }

    companion object {
        lateinit var detectorActivity: DetectorActivity
    }

    override fun onConnectSuccess() {
        MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Socket connection successful!!")
    }

    override fun onConnectFailed() {
        MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Socket connection failed")
        runOnUiThread {
            Toasty.error(this@DetectorActivity, "Socket connection failed", Toast.LENGTH_LONG, true).show()
        }
    }

    override fun onClose() {
        MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Socket closed successfully!!")
    }
}
