package com.ralleren.ivo.ui

import android.graphics.Bitmap
import android.graphics.RectF
import android.media.ImageReader
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.classes.RecognizedRider
import com.ralleren.ivo.classes.UnRecognizedRider
import com.ralleren.ivo.enumuration.FaceDirection
import com.ralleren.ivo.facenet.model.ModelInfo
import com.ralleren.ivo.services.websocket.MessageListener
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import kotlinx.coroutines.launch

// This file shows part of the DetectorActivity class: the cosine face-matching helper,
// the nearest-match searches over known and unknown riders, and the handling of a recognized rider.
// Members used here that are declared in other parts of the class:
//   fun getFaceNetModel(): FaceNetModel
//   private fun onBoardingAPI(faceBase64: String, qrcJson: String, confirmationNo: String, riderID: String, programId: String, riderKey: String, unknownFaceId: String, faceSide: String)
//   fun addMessage(uniqueId: String, message: String, language: String)
//   private fun L2Norm(x1: FloatArray, x2: FloatArray): Float
class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {
    private val RECOGNIZED_RIDER = "RecognizedRider"
    private val UNKNOWN_RECOGNIZED_RIDER = "UnknownRecognizedRider"
    private val tag = "FacesBB"
    /**
     * ARGB ints: -0x10000 is 0xFFFF0000 (opaque red) and -0x100 is 0xFFFFFF00 (opaque yellow).
     */
    private val colorRed = -0x10000
    private val colorYellow = -0x100

    private lateinit var riderListFromBackOffice: ArrayList<FaceRecognition> //Stores riders' data from backoffice
    private lateinit var unknownRecognizedRecognitions: ConcurrentHashMap<Int, FaceRecognition> //Stores recognized but unknown riders data
    private lateinit var recognizedRiders: ConcurrentHashMap<String, RecognizedRider> //Stores recognized and known riders data
    private lateinit var unRecognizedRiders: ConcurrentHashMap<String, UnRecognizedRider> //Stores recognized but unknown riders data

    private var isOnBoardingInProcess = false

    private lateinit var nameScoreHashmap: HashMap<String, ArrayList<Float>>
    private lateinit var metricToBeUsed: String
    private lateinit var modelInfo: ModelInfo

    /**
     * Returns a value in [-1, 1], higher meaning more alike. A zero vector gives 0/0 = NaN, which
     * fails every <= comparison; x2 shorter than x1 throws IndexOutOfBoundsException.
     */
    private fun cosineSimilarity(x1: FloatArray, x2: FloatArray): Float {
        val mag1 = sqrt(x1.map { it * it }.sum())
        val mag2 = sqrt(x2.map { it * it }.sum())
        val dot = x1.mapIndexed { index, fl -> fl * x2[index] }.sum()
        return dot / (mag1 * mag2)
    }

    private fun findNearestUnknown(trackingID: String, embeddingVideo: FloatArray): FaceRecognition {
        var distance = if (metricToBeUsed == "cosine") modelInfo.cosineThreshold else modelInfo.l2Threshold
        // Until an entry matches, the result stays yellow with id "0" and distance 10.
        val result = FaceRecognition("0", "", "", 10.0f, RectF())
        result.color = colorYellow
        result.trackingId = trackingID
        result.embedding = embeddingVideo
        try {
            // ConcurrentHashMap iterators are weakly consistent, so removing or re-putting entries
            // inside this loop does not throw ConcurrentModificationException.
            for (entry in unRecognizedRiders.entries) {
                val key = entry.key
                val knownUnknownRider: UnRecognizedRider = entry.value

                //Delete if rider exceeds the limit
                if (!unRecognizedRiders.isEmpty() &&
                    MyApplication.getInstance().utils.getTimeDiffFromNow(knownUnknownRider.recognitionTime, true) >= 0) {
                    // toInt() throws NumberFormatException on a non-numeric tracking ID; the catch
                    // below then returns the result as built so far.
                    unknownRecognizedRecognitions.remove(knownUnknownRider.trackingID.toInt())
                    unRecognizedRiders.remove(key)
                } else {
                    val id: String = knownUnknownRider.uniqueID.toString()
                    val unknownRider: FloatArray = knownUnknownRider.extra
                    // Keyed by uniqueID; each list holds one score per call, since the map is
                    // cleared at the end.
                    if (nameScoreHashmap[knownUnknownRider.uniqueID.toString()] == null) {
                        val p: ArrayList<Float> = ArrayList()
                        if (metricToBeUsed == "cosine") {
                            distance = cosineSimilarity(embeddingVideo, unknownRider)
                            p.add(distance)
                        } else {
                            distance = L2Norm(embeddingVideo, unknownRider)
                            p.add(distance)
                        }
                        nameScoreHashmap[id] = p
                    } else {
                        if (metricToBeUsed == "cosine") {
                            distance = cosineSimilarity(embeddingVideo, unknownRider)
                            nameScoreHashmap[id]?.add(distance)
                        } else {
                            distance = L2Norm(embeddingVideo, unknownRider)
                            nameScoreHashmap[id]?.add(distance)
                        }
                    }
                }

                //Check and update
                if (distance <= result.distance || trackingID == knownUnknownRider.trackingID) {

                    if (trackingID == knownUnknownRider.trackingID) {
                        // A tracking-ID match is reported with the fixed distance 0.5 instead of
                        // its computed score.
                        result.distance = 0.5f
                    } else {
                        result.distance = distance
                    }

                    result.color = colorRed
                    result.embedding = knownUnknownRider.extra
                    result.riderName = knownUnknownRider.riderName
                    result.programId = knownUnknownRider.programId
                    result.confirmationNo = knownUnknownRider.confirmationNo
                    result.straightFaceBitmap = knownUnknownRider.faceBitmap
                    result.unknownFaceId = knownUnknownRider.uniqueID.toString()

                    val findUnknownRIDERFromHashMap: FaceRecognition? =
                        unknownRecognizedRecognitions[knownUnknownRider.trackingID.toInt()]

                    if (unknownRecognizedRecognitions.size > 0 && findUnknownRIDERFromHashMap != null) {
                        result.retryCount = findUnknownRIDERFromHashMap.retryCount
                        result.aobTime = findUnknownRIDERFromHashMap.aobTime
                    } else {
                        result.retryCount = 0
                    }

                    result.faceBase64 = MyApplication.getInstance().utils.convertBitmapToBase64(knownUnknownRider.faceBitmap)
                    // Binding the stored rider to this tracking ID lets later calls for the same
                    // track match it directly through the tracking-ID branch.
                    knownUnknownRider.trackingID = trackingID
                    unRecognizedRiders[knownUnknownRider.uniqueID.toString()] = knownUnknownRider
                    // The loop stops at the first entry that passes the check, so the result is
                    // the first qualifying rider in map iteration order, not necessarily the
                    // closest one.
                    break
                }
            }
            Log.d(tag, "Average score for un-known users : $nameScoreHashmap")
            MyApplication.getInstance().utils.writeLogFile(UNKNOWN_RECOGNIZED_RIDER, result.toString())
            // Cleared only when the loop finishes; if an exception escapes, the scores gathered so
            // far stay and are mixed into the next call's log.
            nameScoreHashmap.clear()
        } catch (exception: Exception) {
            val msg = "Exception in DetectorActivity:findNearestUnknown: " + exception.localizedMessage
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", msg)
        }
        return result
    }

    private fun runRecognitionModel(
        trackingId: String,
        croppedBitmap: Bitmap,
        faceDirection: FaceDirection
    ): FaceRecognition {
        var distance = if (metricToBeUsed == "cosine") modelInfo.cosineThreshold else modelInfo.l2Threshold
        // Starts at the metric threshold, so only a rider scoring at or below it replaces this
        // placeholder; with no match the result keeps id "0".
        var result = FaceRecognition("0", "", "", distance, RectF())
        result.faceBase64 = MyApplication.getInstance().utils.convertBitmapToBase64(croppedBitmap)
        result.straightFaceBitmap = croppedBitmap
        result.trackingId = trackingId
        try {
            val faceEmbedding: FloatArray = getFaceNetModel().getFaceEmbedding(croppedBitmap)
            result.embedding = faceEmbedding

            //Find nearest riders
            for (rider in riderListFromBackOffice) {
                val key = rider.riderId + rider.programId + rider.confirmationNo
                var embeddingDB: FloatArray = rider.embedding

                // Uses the embedding stored for the detected direction when there is one,
                // otherwise the rider's main embedding.
                if (faceDirection == FaceDirection.LEFT && rider.leftFaceEmbedding != null) {
                    embeddingDB = rider.leftFaceEmbedding
                } else if (faceDirection == FaceDirection.RIGHT && rider.rightFaceEmbedding != null) {
                    embeddingDB = rider.rightFaceEmbedding
                } else if (faceDirection == FaceDirection.UP && rider.faceUpEmbedding != null) {
                    embeddingDB = rider.faceUpEmbedding
                } else if (faceDirection == FaceDirection.DOWN && rider.faceDownEmbedding != null) {
                    embeddingDB = rider.faceDownEmbedding
                }

                if (nameScoreHashmap[key] == null) {
                    val p: ArrayList<Float> = ArrayList()
                    if (metricToBeUsed == "cosine") {
                        distance = cosineSimilarity(faceEmbedding, embeddingDB)
                        p.add(distance)
                    } else {
                        distance = L2Norm(faceEmbedding, embeddingDB)
                        p.add(distance)
                    }
                    nameScoreHashmap[key] = p
                } else {
                    if (metricToBeUsed == "cosine") {
                        distance = cosineSimilarity(faceEmbedding, embeddingDB)
                        nameScoreHashmap[key]?.add(distance)
                    } else {
                        distance = L2Norm(faceEmbedding, embeddingDB)
                        nameScoreHashmap[key]?.add(distance)
                    }
                }

                if (distance <= result.distance) {
                    // From here on result is this back-office entry itself, so later comparisons
                    // use the distance written just below; with <= a later rider wins a tie. The
                    // entry is changed in place, and its main embedding is replaced by the live
                    // one, which later calls fall back to when no directional embedding exists.
                    result = rider
                    rider.distance = distance
                    rider.trackingId = trackingId
                    rider.embedding = faceEmbedding
                    rider.faceBase64 = MyApplication.getInstance().utils.convertBitmapToBase64(croppedBitmap)
                }
            }
            Log.d(tag, "Average score for known users : $nameScoreHashmap")
            MyApplication.getInstance().utils.writeLogFile(RECOGNIZED_RIDER, "Average score for known users : $nameScoreHashmap")
            nameScoreHashmap.clear()
        } catch (exception: Exception) {
            val msg = "[Exception in runRecognitionModel] " + exception.localizedMessage
            MyApplication.getInstance().utils.writeLogFile(RECOGNIZED_RIDER, msg)
        }
        return result
    }

    /**
     * Adds the recognized rider to [recognizedRiders] if it is not there yet. Then, if no onboarding is in
     * process while admin mode is on, or the onboarding request for this rider has not been sent and its
     * recognition time has been reached, queues a greeting message for the rider and calls the onboarding API:
     * in admin mode with the face image, rider name and face direction, otherwise with the rider's
     * confirmation number, rider id, program id and rider key.
     */

    private fun processRecognizedRider(recognition: FaceRecognition, faceDirection: String) {
        try {
            //Add recognized rider to the map if not already
            var recognizedRider: RecognizedRider? = recognizedRiders[recognition.riderId + recognition.programId + recognition.confirmationNo]
            if (recognizedRider == null) {
                recognizedRider = RecognizedRider(
                    System.currentTimeMillis().toString() + recognition.riderId,
                    recognition.confirmationNo,
                    recognition,
                    MyApplication.getInstance().utils.currentDateTime(0),
                    false,
                    false
                )
                recognizedRiders[recognition.riderId + recognition.programId + recognition.confirmationNo] = recognizedRider
            }

            // && binds tighter than ||, so this reads as (no onboarding in process and admin mode)
            // or (request not yet sent and recognition time reached). After both flags below are
            // set, neither half passes again for this rider.
            if (!isOnBoardingInProcess && MyApplication.getInstance().sharedPrefManager.adminMode ||
                !recognizedRider.onBoardingRequestSent &&
                MyApplication.getInstance().utils.getTimeDiffFromNow(recognizedRider.recognitionTime, true) >= 0
            ) {
                // Both flags are set before the coroutine starts, so a repeated call for this
                // rider cannot send a second request.
                isOnBoardingInProcess = true
                recognizedRider.onBoardingRequestSent = true
                val name = recognition.riderName.split(",").toTypedArray()
                val messageToSend = MyApplication.getInstance().utils
                    .selectMessageFromVerbalList("Greeting",
                        recognition.riderLanguage,
                        if (recognition.riderName.isEmpty()) ""
                        else if (recognition.riderName.contains(",")) name[1].trim() + "," + name[0].trim() else recognition.riderName,
                        recognition)
                addMessage(recognition.riderId + recognition.programId + recognition.confirmationNo, messageToSend, recognition.riderLanguage)
                recognizedRiders[recognition.riderId + recognition.programId + recognition.confirmationNo] = recognizedRider

                // lifecycleScope cancels the launched call when the activity is destroyed.
                lifecycleScope.launch {
                    if (!MyApplication.getInstance().sharedPrefManager.adminMode) {
                        onBoardingAPI(
                            "",
                            "",
                            recognition.confirmationNo,
                            recognition.riderId,
                            recognition.programId,
                            recognizedRider.riderKey,
                            "",
                            ""
                        )
                    } else {
                        // In admin mode the rider key sent is the current time in milliseconds and
                        // the unknown face id is "0".
                        onBoardingAPI(
                            recognition.faceBase64,
                            recognition.riderName,
                            "",
                            "",
                            "",
                            System.currentTimeMillis().toString() + "",
                            "0",
                            faceDirection
                        )
                    }
                }
            }
        } catch (exception: Exception) {
            MyApplication.getInstance().utils.writeLogFile(RECOGNIZED_RIDER, "[Exception in processRecognizedRider] " + exception.localizedMessage)
        }
    }
}
