package com.ralleren.ivo.ui

import android.graphics.Bitmap
import android.graphics.RectF
import android.media.ImageReader
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetector
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.classes.FaceSample
import com.ralleren.ivo.classes.IVOSpeechEngine
import com.ralleren.ivo.classes.MessageToSpeak
import com.ralleren.ivo.data.models.responses.OnBoardingResponse
import com.ralleren.ivo.enumuration.FaceDirection
import com.ralleren.ivo.facenet.model.FaceNetModel
import com.ralleren.ivo.services.websocket.MessageListener
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {


    lateinit var faceNetModel: FaceNetModel

    private var gcCounter = 0


    //Per tracking-id state
    private var recognizedRiderRecognitions: ConcurrentHashMap<Int, FaceRecognition> = ConcurrentHashMap()
    private var allTrackingIdList: ConcurrentHashMap<Int, FaceSample> = ConcurrentHashMap()
    /**
     * Keys are the tracking ids currently present. clearOldTrackingIds drops state for any id
     * missing here.
     */
    private var availableTrackingIdList: ConcurrentHashMap<Int, Boolean> = ConcurrentHashMap()

    private lateinit var textToSpeech: TextToSpeech
    private lateinit var ivFace1: ImageView
    private lateinit var ivFace2: ImageView
    private lateinit var ivFace3: ImageView
    private lateinit var messagesThread: IVOSpeechEngine
    private var staticImageFaceDetector: FaceDetector? = null
    private val lock: ReentrantLock = ReentrantLock()
    private val condition: Condition = lock.newCondition()

    private var riderListFromBackOffice: ArrayList<FaceRecognition> = ArrayList()


    private fun hideMatchingFaces(onBoardingResponse: OnBoardingResponse, detectorActivity: DetectorActivity) {

        // Every slot whose tag equals msgkey is hidden, so more than one slot can be cleared in
        // one call.
        if (onBoardingResponse.msgkey == detectorActivity.ivFace1.tag) {
            if (detectorActivity.ivFace1.visibility == View.VISIBLE) {
                detectorActivity.ivFace1.visibility = View.GONE
            }
        }
        if (onBoardingResponse.msgkey == detectorActivity.ivFace2.tag) {
            if (detectorActivity.ivFace2.visibility == View.VISIBLE) {
                detectorActivity.ivFace2.visibility = View.GONE
            }
        }
        if (onBoardingResponse.msgkey == detectorActivity.ivFace3.tag) {
            if (detectorActivity.ivFace3.visibility == View.VISIBLE) {
                detectorActivity.ivFace3.visibility = View.GONE
            }
        }
    }

    fun riderImageFromBackOfficeProcessing(
        recognition: FaceRecognition,
        riderImage: Bitmap,
        threadName: String,
        faceDirection: FaceDirection,
        shallSignal:Boolean
    ) {
        try {
            // The worker registers a detector listener that runs later. The signal comes from that
            // listener when shallSignal is true, or from the worker's catch block.
            val thread = Thread({
                cropFaceAndCreateEmbedding(recognition, riderImage, faceDirection,shallSignal)
            }, threadName)
            thread.start()

            // Waits at most 2 seconds for the worker to signal, then continues either way. The
            // result of await isn't checked, so a timeout and a signal look the same here.
            lock.withLock {
                condition.await(2,TimeUnit.SECONDS)
            }
            Log.d("ThreadLocking",System.currentTimeMillis().toString() + " - Released")
        } catch (e: Exception) {
            val exception = """[Exception in DetectorActivity:riderImageFromBackOfficeProcessing] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("RiderFacesVehicleBasedAPI", exception)
        }
    }

    private fun updateBottomFaces(
        forceHide: Boolean,
        ivFace: ImageView,
        riderKey: String,
        faceBase64: String
    ) {
        try {
            if (forceHide) {
                // forceHide hides all three slots and ignores ivFace.
                runOnUiThread {
                    ivFace1.visibility = View.GONE
                    ivFace2.visibility = View.GONE
                    ivFace3.visibility = View.GONE
                }
            } else {
                // This branch changes the view on the calling thread, so it must be called on the
                // UI thread.
                ivFace.visibility = View.VISIBLE
                // The tag is the rider key that hideMatchingFaces compares against msgkey.
                ivFace.tag = riderKey
                ivFace.setImageBitmap(MyApplication.getInstance().utils.convertBase64ToBitmap(faceBase64))
            }
        } catch (e: Exception) {
            val exception = """[Exception in DetectorActivity:updateBottomFaces] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("updateBottomFaces", exception)
        }
    }

    fun sortRiderList() {
        try {
            // Lists of zero or one item are left alone. The size check runs outside the
            // synchronized block.
            if (riderListFromBackOffice.isNotEmpty() && riderListFromBackOffice.size > 1) {
                synchronized(riderListFromBackOffice) {
                    // Sorts in place by pickUpDateTime, earliest first.
                    riderListFromBackOffice.sortWith { recognition, recognition1 ->
                        recognition.pickUpDateTime.compareTo(recognition1.pickUpDateTime)
                    }
                }
            }
        } catch (e: Exception) {
            val exception = """[Exception in DetectorActivity:sortRiderList] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", exception)
        }
    }

    private fun generalTimerTask() {
        try {
            val executor = Executors.newSingleThreadScheduledExecutor()
            // Runs every 3 seconds after an initial 3 second delay. If one run throws,
            // scheduleAtFixedRate cancels all later runs. Each call creates a new executor.
            executor.scheduleAtFixedRate({
                deleteUnknownRider()
                this.recognitionTableEntry(false)
                this.allowDisAllowScreenSaver()
                gcCounter++
                if (gcCounter >= 20) {
                    gcCounter = 0
                    System.gc()
                }
            }, 3, 3, TimeUnit.SECONDS)

        } catch (e: Exception) {
            val exception = """[Exception in DetectorActivity:generalTimerTask] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", exception)
        }
    }

    fun addMessage(uniqueId: String, message: String, language: String) {
        try {

            // An empty id is replaced by the current time in milliseconds.
            val id = uniqueId.ifEmpty {
                System.currentTimeMillis().toString()
            }
            val messageToSpeak = MessageToSpeak(
                id,
                message,
                language,
                false
            )
            messagesThread.enqueue(messageToSpeak)
        } catch (e: Exception) {
            val exception = "Exception in DetectorActivity:addMessage: " + e.localizedMessage
            MyApplication.getInstance().utils.writeLogFile("TTS", exception)
        }
    }

    fun speakMessage(messageToSpeak: MessageToSpeak) {
        try {
            var message = messageToSpeak.message
            // Only the text before the first '#' is spoken, and then only the text before the
            // first '^'.
            if (message.contains("#")) {
                message = message.split("#")[0]
            }
            if (message.contains("^")) {
                message = message.split("^")[0]
            }
            Log.d("messageToSpeak", message)
            // "es" in any letter case selects Spanish (Mexico); every other value falls back to US
            // English.
            if (messageToSpeak.language.lowercase(Locale.ROOT) == "es") {
                textToSpeech.language = Locale("spa", "MEX")
                // QUEUE_ADD appends to speech already queued instead of interrupting it.
                textToSpeech.speak(message, TextToSpeech.QUEUE_ADD, null)
            } else {
                textToSpeech.language = Locale.US
                textToSpeech.speak(message, TextToSpeech.QUEUE_ADD, null)
            }
        } catch (e: Exception) {
            val exception = "Exception in DetectorActivity:speakMessage: " + e.localizedMessage
            MyApplication.getInstance().utils.writeLogFile("TTS", exception)
        }
    }


    private fun cropFaceAndCreateEmbedding(
        recognition: FaceRecognition,
        riderImage: Bitmap,
        faceDirection: FaceDirection,
        shallSignal:Boolean
    ) {
        try {

            val riderInputImage = InputImage.fromBitmap(riderImage, 0)
            // process is asynchronous, so the catch below only sees exceptions thrown while the
            // request is being started. Failures reported later by the task don't reach it.
            staticImageFaceDetector?.process(riderInputImage)
                ?.addOnSuccessListener { faces ->
                    if (faces.isEmpty()) {
                        Log.d("FacesBB", recognition.riderId.toString() + " " + "No Face found")
                        // Signalling on an empty result lets the waiting caller resume before its
                        // 2 second timeout.
                        if(shallSignal){
                            lock.withLock {
                                condition.signal()
                            }

                        }
                        return@addOnSuccessListener
                    }
                    // Faces are scaled to 160x160 before an embedding is made from them.
                    val faceFromImageBitmap =
                        Bitmap.createScaledBitmap(
                            getFaceFromImage(
                                faces,
                                riderImage
                            ), 160, 160, true
                        )
                    when (faceDirection) {
                        FaceDirection.FRONT -> {
                            recognition.straightFaceBitmap = faceFromImageBitmap
                            recognition.faceBase64 =
                                MyApplication.getInstance().utils.convertBitmapToBase64(
                                    faceFromImageBitmap
                                )
                            // An existing front embedding is kept. Only the front image and its
                            // base64 are always replaced.
                            if (recognition.embedding == null) {
                                recognition.embedding =
                                    faceNetModel.getFaceEmbedding(faceFromImageBitmap)
                            }
                            // Only the FRONT direction registers the recognition. The other
                            // directions just attach an image and an embedding.
                            viewModel.register(recognition)
                        }

                        FaceDirection.LEFT -> {
                            recognition.faceLeftImage = faceFromImageBitmap
                            recognition.leftFaceEmbedding =
                                faceNetModel.getFaceEmbedding(faceFromImageBitmap)
                        }

                        FaceDirection.RIGHT -> {
                            recognition.faceRightImage = faceFromImageBitmap
                            recognition.rightFaceEmbedding =
                                faceNetModel.getFaceEmbedding(faceFromImageBitmap)
                        }

                        FaceDirection.UP -> {
                            recognition.faceUpImage = faceFromImageBitmap
                            recognition.faceUpEmbedding =
                                faceNetModel.getFaceEmbedding(faceFromImageBitmap)
                        }

                        FaceDirection.DOWN -> {
                            recognition.faceDownImage = faceFromImageBitmap
                            recognition.faceDownEmbedding =
                                faceNetModel.getFaceEmbedding(faceFromImageBitmap)
                        }
                    }
                    if(shallSignal){
                        lock.withLock {
                            condition.signal()
                        }
                    }
                }
        } catch (e: Exception) {
            if(shallSignal){
                lock.withLock {
                    condition.signal()
                }
            }

            val exception = "Exception in DetectorActivity:cropFaceAndCreateEmbedding: " + e.localizedMessage
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", exception)
        }
    }


    private fun getFaceFromImage(faces: List<Face>, imageBitmap: Bitmap): Bitmap {
        // An immutable ARGB_8888 copy, returned unchanged when there are no faces or cropping
        // fails.
        var croppedFaceBitmap = imageBitmap.copy(Bitmap.Config.ARGB_8888, false)
        try {
            if (faces.isNotEmpty()) {
                // Only the first detected face is used, even if there are several.
                val boundingBox = RectF(faces[0].boundingBox)
                //Adjust the bounding box
                if (boundingBox.left < 0) {
                    boundingBox.left = 0f
                }

                if (boundingBox.top < 0) {
                    boundingBox.top = 0f
                }

                // The crop is square and its side comes from the box height. For example, top 40
                // and bottom 240 give w = h = 200, so the crop starts 20 px inside left and top
                // and is 160x160.
                val w = (boundingBox.bottom - boundingBox.top).toInt()
                val h = w

                //Crop only the face in the image
                croppedFaceBitmap = Bitmap.createBitmap(
                    croppedFaceBitmap,
                    (boundingBox.left + w * 0.1).toInt(),
                    (boundingBox.top + h * 0.1).toInt(),
                    (w - w * 0.2).toInt(),
                    (h - h * 0.2).toInt()
                )

            }

        } catch (e: Exception) {
            val exception = "Exception in DetectorActivity:getFaceFromImage: " + e.localizedMessage
            MyApplication.getInstance().utils.writeLogFile("FaceCropping", exception)
        }
        return croppedFaceBitmap
    }

    private fun clearOldTrackingIds() {
        try {

            //Removing from recognizedRiderRecognitions all trackingIds that are not available anymore
            for ((key, value) in recognizedRiderRecognitions) {
                if (!availableTrackingIdList.containsKey(key)) {
                    recognizedRiderRecognitions.remove(key)
                }
            }

            //Removing from allTrackingIdList all trackingIds that are not available anymore
            for ((key, value) in allTrackingIdList) {
                if (!availableTrackingIdList.containsKey(key)) {
                    // Samples are cleared before the entry is dropped from the map.
                    allTrackingIdList[key]!!.clearSamples()
                    allTrackingIdList.remove(key)
                }
            }
        } catch (e: Exception) {
            val exception = "Exception in DetectorActivity:clearOldTrackingIds: " + e.localizedMessage
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", exception)
        }
    }

    /**
     * Euclidean distance between two vectors. For example, [0,3] and [4,0] give 5. x2 must be at
     * least as long as x1, or indexing throws.
     */
    private fun L2Norm(x1: FloatArray, x2: FloatArray): Float {
        val sumx1: MutableList<Float> = ArrayList(x1.size)
        var counter = 0
        for (value in x1) {
            sumx1.add(
                Math.pow(
                    (value - x2[counter]).toDouble(),
                    2.0
                ).toFloat()
            )
            counter++
        }
        return kotlin.math.sqrt(sumx1.sum()).toFloat()
    }


}
