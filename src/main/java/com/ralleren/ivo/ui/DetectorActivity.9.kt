package com.ralleren.ivo.ui

import android.graphics.Color
import android.graphics.RectF
import android.media.ImageReader
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.classes.IVOSpeechEngine
import com.ralleren.ivo.classes.RecognizedRider
import com.ralleren.ivo.classes.UnRecognizedRider
import com.ralleren.ivo.data.models.requests.OnBoardingRequest
import com.ralleren.ivo.services.GPSTracker
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.utils.Status
import com.ralleren.ivo.utils.Utils
import es.dmoral.toasty.Toasty
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Known riders are keyed by riderId + programId + confirmationNo, unknown faces by their
 * unknown-face image id, and on-screen recognitions by tracking id as an Int.
 */
class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener,MessageListener {

    /**
     * Key is the plain concatenation riderId + programId + confirmationNo with no separator, as
     * built when a rider is onboarded.
     */
    private val recognizedRiders = ConcurrentHashMap<String, RecognizedRider>()
    private val unRecognizedRiders = ConcurrentHashMap<String, UnRecognizedRider>()
    /**
     * Keyed by trackingId.toInt(); a second recognition with the same tracking id replaces the
     * first.
     */
    private lateinit var recognizedRiderRecognitions: ConcurrentHashMap<Int, FaceRecognition>
    private lateinit var unknownRecognizedRecognitions: ConcurrentHashMap<Int, FaceRecognition>
    private lateinit var riderListFromBackOffice: ArrayList<FaceRecognition>

    private lateinit var messagesThread: IVOSpeechEngine

    private var gpsTracker: GPSTracker?=null

    lateinit var progressBar: ProgressBar
    private var isOnBoardingInProcess: Boolean = false

    private lateinit var ivFace1:ImageView
    private lateinit var ivFace2:ImageView
    private lateinit var ivFace3:ImageView

    /**
     * Returns the first back-office entry matching all three ids, or null when none matches or
     * when the lookup throws, which is only logged.
     */
    private fun getRiderData(riderID:String,programID:String,confirmationNo:String):FaceRecognition?{
        var rider: FaceRecognition? = null
        try {
            // Locks on the list object itself, so any other writer must lock on the same instance
            // for this scan to be consistent.
            synchronized(riderListFromBackOffice) {
                for(r in riderListFromBackOffice){
                    if (r.riderId == riderID && r.programId == programID && r.confirmationNo == confirmationNo){
                        rider = r
                        break
                    }
                }
            }
        } catch (e:Exception){
            val errMsg = """[Exception in DetectorActivity:getRiderData] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("onBoardingAPI", errMsg)
        }
        return rider
    }

    /**
     * An empty unknownFaceImageID marks a known-rider request, which only picks the log file here;
     * the response decides known or unknown handling.
     */
    private fun onBoardingAPI(
        faceImageBase64: String,
        qrcJson: String,
        confirmationNo: String,
        riderId: String,
        programId: String,
        riderKey: String,
        unknownFaceImageID: String,
        faceSide: String
    ){

        try {
            // A null gpsTracker throws here and lands in the outer catch, which clears the flag
            // and resets the first face slot.
            val onBoardingRequest = OnBoardingRequest(Utils.AFF_ID,confirmationNo,Utils.DEVICE_ID,programId,
                qrcJson,riderId,MyApplication.getInstance().sharedPrefManager.vehicle,riderKey,unknownFaceImageID,faceImageBase64,gpsTracker!!.latitude1.toString(),gpsTracker!!.longitude1.toString(),faceSide)

            if(unknownFaceImageID.isNotEmpty()){
                MyApplication.getInstance().utils.writeLogFile("onBoardingUnknown",onBoardingRequest.toString())
            }else{
                MyApplication.getInstance().utils.writeLogFile("onBoardingKnown",onBoardingRequest.toString())
            }
            Log.d("onBoardingAPI",onBoardingRequest.toString())

            // The face is shown only when an image was sent.
            if(faceImageBase64.isNotEmpty()){
                runOnUiThread {
                    // if one of the face view is not visible update the view
                    if (ivFace1.visibility != View.VISIBLE) {
                        updateBottomFaces(false, ivFace1, riderKey, faceImageBase64)
                    } else if (ivFace2.visibility != View.VISIBLE) {
                        updateBottomFaces(false, ivFace2, riderKey, faceImageBase64)
                    } else if (ivFace3.visibility != View.VISIBLE) {
                        updateBottomFaces(false, ivFace3, riderKey, faceImageBase64)
                    } else {
                        updateBottomFaces(false, ivFace1, riderKey, faceImageBase64)
                    }
                }
            }

            // The observer is bound to this activity's lifecycle; the status branches below run
            // for each emitted value.
            viewModel.autoOnBoardingAPI(onBoardingRequest).observe(this){

                when(it?.status){
                    Status.SUCCESS ->{
                        progressBar.visibility = View.GONE
                        val response = it?.data
                        response?.let {onBoardingResponse->
                            // hide the bottom face image after 1 second
                            try {

                                // Hiding runs one second later on its own scheduled thread, not
                                // the UI thread, with a new executor created per successful
                                // response.
                                Executors.newSingleThreadScheduledExecutor().schedule({
                                    hideBottomFaces(onBoardingResponse,this)
                                }, 1000, TimeUnit.MILLISECONDS)

                            }catch (e:Exception){
                                val errMsg = """[Exception in DetectorActivity:onBoardingAPI:hiding bottom faces] [${e.localizedMessage}]""".trimIndent()
                                MyApplication.getInstance().utils.writeLogFile("onBoardingAPI", errMsg)
                                // If scheduling fails, the first slot is cleared right away
                                // instead.
                                updateBottomFaces(true, ivFace1, "","")
                            }
                            // For unknown face.
                            if(unknownFaceImageID.isNotEmpty()){
                                MyApplication.getInstance().utils.writeLogFile("onBoardingUnknown",onBoardingResponse.toString())
                            }else{
                                MyApplication.getInstance().utils.writeLogFile("onBoardingKnown",onBoardingResponse.toString())
                            }
                            Log.d("onBoardingAPI",onBoardingResponse.toString())

                            val responseUnknownFaceImageID = onBoardingResponse.unknownFaceImageID
                            val autoOnBoardingSuccessful = onBoardingResponse.aoBSuccessful
                            var isMessageSent = false
                            val recrRetryTimeInSeconds: Int = MyApplication.getInstance().utils.ivoRetryKnownRiderAOBTimer
                            // On success the expiry is the current time; otherwise it is pushed
                            // forward by the known-rider retry timer, e.g. a timer of 60 gives now
                            // plus 60 seconds.
                            val expireTimeStamp = if (autoOnBoardingSuccessful) MyApplication.getInstance().utils.currentDateTime(0) else MyApplication.getInstance().utils.currentDateTime(recrRetryTimeInSeconds)
                            if (onBoardingResponse.riderName.isEmpty()) {
                                onBoardingResponse.riderName = "Unknown"
                            }
                            // A non-empty riderID means the backend matched the face to a rider.
                            if (onBoardingResponse.riderID.isNotEmpty()) {
                                // recognized rider
                                for (rider in recognizedRiders){
                                    try {
                                        if (rider.value.riderKey == onBoardingResponse.msgkey) {

                                            val mRecognition = rider.value.recognition
                                            val riderDetails2 = RecognizedRider(
                                                onBoardingResponse.msgkey,
                                                onBoardingResponse.confirmationNo,
                                                mRecognition,
                                                expireTimeStamp,
                                                autoOnBoardingSuccessful,autoOnBoardingSuccessful
                                            )
                                            // If the response carries a different confirmationNo
                                            // than the existing key, this adds a new entry and
                                            // leaves the old one in place.
                                            recognizedRiders[mRecognition.riderId + mRecognition.programId + onBoardingResponse.confirmationNo] =  riderDetails2
                                            mRecognition.confirmationNo = onBoardingResponse.confirmationNo
                                            mRecognition.color = Color.GREEN
                                            mRecognition.onBoardedTrip = autoOnBoardingSuccessful
                                            recognizedRiderRecognitions[mRecognition.trackingId.toInt()] = mRecognition
                                            // send message on boarded
                                            addMessage(
                                                mRecognition.riderId + mRecognition.programId + mRecognition.confirmationNo,
                                                onBoardingResponse.responseMessage,
                                                onBoardingResponse.riderLang
                                            )
                                            // Stops the generic fallback message from also being
                                            // queued below.
                                            isMessageSent= true
                                        }
                                    }catch (e:Exception){
                                        val errMsg = """[Exception in DetectorActivity:onBoardingAPI:Known rider parsing] [${e.localizedMessage}]""".trimIndent()
                                        MyApplication.getInstance().utils.writeLogFile("onBoardingAPI", errMsg)
                                    }
                                }
                                // Un known rider
                                if(responseUnknownFaceImageID.isNotEmpty()){
                                    val unregisteredFace = unRecognizedRiders[responseUnknownFaceImageID]
                                    if (unregisteredFace != null) {
                                        try {

                                            // check from back Office rider list
                                            var recognition = getRiderData(onBoardingResponse.riderID,onBoardingResponse.programID,onBoardingResponse.confirmationNo)

                                            val faceImage =  MyApplication.getInstance().utils.convertBitmapToBase64(unregisteredFace.faceBitmap)
                                            if(recognition == null){
                                                recognition = FaceRecognition(
                                                    onBoardingResponse.riderID,
                                                    onBoardingResponse.riderName,
                                                    faceImage,
                                                    unregisteredFace.distance,
                                                    RectF()
                                                )
                                            }
                                            // Only the first letter of the side is checked, so at
                                            // most one image field is set.
                                            if (unregisteredFace.recognizedSide.startsWith("F")) {
                                                recognition.straightFaceBitmap = unregisteredFace.faceBitmap
                                            } else if (unregisteredFace.recognizedSide.startsWith("L")) {
                                                recognition.faceLeftImage = unregisteredFace.faceBitmap
                                            }
                                            if (unregisteredFace.recognizedSide.startsWith("R")) {
                                                recognition.faceRightImage = unregisteredFace.faceBitmap
                                            }
                                            if (unregisteredFace.recognizedSide.startsWith("U")) {
                                                recognition.faceUpImage = unregisteredFace.faceBitmap
                                            }
                                            if (unregisteredFace.recognizedSide.startsWith("D")) {
                                                recognition.faceDownImage = unregisteredFace.faceBitmap
                                            }
                                            recognition.trackingId = unregisteredFace.trackingID
                                            recognition.embedding = unregisteredFace.extra
                                            // Blocks later image updates on this recognition.
                                            recognition.allowImageUpdate = false
                                            recognition.programId = onBoardingResponse.programID
                                            recognition.recognizedSide = unregisteredFace.recognizedSide
                                            recognition.confirmationNo = onBoardingResponse.confirmationNo
                                            recognition.color = Color.GREEN
                                            recognition.onBoardedTrip = autoOnBoardingSuccessful
                                            recognition.riderLanguage = onBoardingResponse.riderLang
                                            addMessage(
                                                recognition.riderId + recognition.programId + recognition.confirmationNo,
                                                onBoardingResponse.responseMessage,
                                                onBoardingResponse.riderLang
                                            )
                                            isMessageSent = true
                                            // update the embedding
                                            if (recognition.embedding == null) {
                                                recognition.embedding = faceNetModel.getFaceEmbedding(unregisteredFace.faceBitmap)
                                            }

                                            val riderDetails = RecognizedRider(
                                                onBoardingResponse.msgkey,
                                                onBoardingResponse.confirmationNo,
                                                recognition,
                                                expireTimeStamp,
                                                autoOnBoardingSuccessful,
                                                autoOnBoardingSuccessful
                                            )
                                            recognizedRiders[onBoardingResponse.riderID + onBoardingResponse.programID + onBoardingResponse.confirmationNo] = riderDetails
                                            // drop the messages still queued for this face
                                            messagesThread.clearQueue(unregisteredFace.uniqueID.toString())
                                            recognizedRiderRecognitions[recognition.trackingId.toInt()] = recognition
                                            viewModel.register(recognition)
                                            // Remove the rider from un recognized riders.
                                            unRecognizedRiders.remove(responseUnknownFaceImageID)
                                            // remove from un recognized recognitions
                                            unknownRecognizedRecognitions.remove(unregisteredFace.trackingID.toInt())
                                        }catch (e:Exception){
                                            val errMsg = """[Exception in DetectorActivity:onBoardingAPI:unKnown rider parsing] [${e.localizedMessage}]""".trimIndent()
                                            MyApplication.getInstance().utils.writeLogFile("onBoardingAPI", errMsg)
                                        }
                                    }
                                }
                            } else {
                                // Un known rider
                                if(responseUnknownFaceImageID.isNotEmpty()){
                                    val unregisteredFace = unRecognizedRiders[responseUnknownFaceImageID]
                                    unregisteredFace?.let {
                                        val rr = unknownRecognizedRecognitions[it.trackingID.toInt()]
                                        if (rr != null) {
                                            unknownRecognizedRecognitions[it.trackingID.toInt()] = rr
                                        }
                                    } ?: run {
                                        // The unknown face id in the response has no entry in
                                        // unRecognizedRiders.
                                        MyApplication.getInstance().utils.writeLogFile("onBoardingAPI","[Exception in DetectorActivity:onBoardingAPI:Tracking id don't exist in on-boarding response]")
                                    }
                                }
                            }
                            // Without a per-rider message, the response message goes out under the
                            // raw msgkey.
                            if (!isMessageSent) {
                                addMessage(
                                    onBoardingResponse.msgkey,
                                    onBoardingResponse.responseMessage,
                                    onBoardingResponse.riderLang
                                )
                            }
                            // Cleared here only when the response has data; a SUCCESS with null
                            // data leaves the flag set.
                            isOnBoardingInProcess = false
                        }
                    }
                    // Error resets the flag, hides progress, clears the first face slot and
                    // reports the message.
                    Status.ERROR ->{
                        isOnBoardingInProcess = false
                        progressBar.visibility = View.GONE
                        updateBottomFaces(true, ivFace1, "","")
                        MyApplication.getInstance().utils.writeLogFile("onBoardingAPI",it?.message.toString())
                        Toasty.error(this,"Error in onBoardingAPI :"+it?.message, Toast.LENGTH_LONG, true).show()
                    }
                    else -> {}
                }
            }
        }catch (e:Exception){
            // Any exception before the observer is attached ends here, so the flag and the first
            // face slot are reset.
            isOnBoardingInProcess = false
            updateBottomFaces(true, ivFace1, "","")
            val errMsg = """[Exception in DetectorActivity:onBoardingApi] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("onBoardingAPI", errMsg)
        }

    }

}
