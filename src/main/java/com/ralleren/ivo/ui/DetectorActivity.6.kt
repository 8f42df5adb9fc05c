package com.ralleren.ivo.ui

import android.graphics.Bitmap
import android.graphics.RectF
import android.media.ImageReader
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetector
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.classes.RecognizedRider
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.classifier.MyObjectDetector
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {

    private val qrcSquareTimer = Timer()

    private var sensorOrientation: Int? = null

    internal var qrcIsFirstTry = false
    private var qrcIsSecondTry = false


    // ML Kit face detection
    private var videoStreamFaceDetector: FaceDetector? = null

    // Cropped camera frame
    private var croppedBitmap: Bitmap? = null

    // Object detection model
    private lateinit var objectDetector: MyObjectDetector

    private lateinit var objectBitmap: Bitmap





    private var faceAvailable = false
    private var noFace = 0

    private var qrcSquareTimerTask: TimerTask? = null

    // List of all detected riders
    private val recognizedRiders = ConcurrentHashMap<String, RecognizedRider>()


    // This is necessary to keep track of the same rider that is already processed
    private var currentTrackingID: Int = 0

    // Need this to calculate the time that this face (unknown) appeared
    private var unRecognizeTimeList = ConcurrentHashMap<Int, String>()

    var graphicOverlay: GraphicOverlay? = null

    lateinit var qrcBorder : FrameLayout

    private lateinit var QRCBmp: Bitmap
    private var isQRCDecoding = false

    private lateinit var portraitBmp : Bitmap


    fun detectObjects() {
        try {
            if (sensorOrientation == 90 || sensorOrientation == 270) {
                // This takes the centred square of the frame. For a 480x640 frame the offset is
                // (640-480)/2 = 80 and the square is 480x480. The other branch crops horizontally
                // in the same way. If the frame's shape doesn't match the branch, the offset goes
                // negative and createBitmap throws, which the outer catch logs.
                objectBitmap = Bitmap.createBitmap(croppedBitmap!!, 0, (croppedBitmap!!.height - croppedBitmap!!.width) / 2, croppedBitmap!!.width, croppedBitmap!!.width)
            } else {
                objectBitmap = Bitmap.createBitmap(croppedBitmap!!, (croppedBitmap!!.width - croppedBitmap!!.height) / 2, 0, croppedBitmap!!.height, croppedBitmap!!.height);
            }

            // The crop is already square, so scaling to 300x300 keeps the aspect ratio.
            objectBitmap = Bitmap.createScaledBitmap(objectBitmap, 300, 300, true)


            val results: List<MyObjectDetector.Recognition> = objectDetector.recognizeImage(objectBitmap)
            for (result in results) {
                val location: RectF = result.location ?: continue

                val confidence = result.confidence

                // Only results scoring strictly above 0.35 are considered.
                if (confidence!!.toDouble() > 0.35) {
                    val w = location.width()
                    val h = location.height()
                    val n = result.title
                    val cf = String.format("%.2f", result.confidence)
                    Log.d("ObjectDetection", "w:$w - h:$h - n:$n - cf:$cf ")

                    try {
                        if (result.title == "book" || result.title == "laptop" || result.title == "cell phone" ) {

                            // Visibility is only changed on the main thread, because the hide task
                            // below runs on the Timer's own thread.
                            CoroutineScope(Dispatchers.Main).launch {
                                qrcBorder.visibility = View.VISIBLE
                            }

                            // Cancelling the pending hide task restarts the 5-second window from
                            // the latest detection, and purge drops cancelled tasks from the timer
                            // queue. A new TimerTask is built each time because a cancelled or
                            // finished task can't be scheduled again.
                            qrcSquareTimerTask?.let {
                                it.cancel()
                                qrcSquareTimer.purge()
                            }

                            // Hide the QR code border again after 5 seconds
                            val task = object : TimerTask() {
                                override fun run() {

                                    CoroutineScope(Dispatchers.Main).launch {
                                        qrcBorder.visibility = View.GONE
                                    }
                                }
                            }
                            qrcSquareTimerTask = task
                            qrcSquareTimer.schedule(task, 5000)

                        }
                    } catch (ex: java.lang.Exception) {
                        val err = "Exception in DetectorActivity:objectDetection:cropFace" + ex.localizedMessage
                        MyApplication.getInstance().utils.writeLogFile("objectDetection", err)
                    }
                }
            }

        } catch (ex: Exception) {
            var logMessage = "[Exception in DetectorActivity:objectDetection] [${ex.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", logMessage)

        }
    }

    fun qrcProcessing() {

        try {
            // Only one barcode scan is in flight at a time. scanQRC clears the flag in its success
            // listener, its failure listener and its catch block.
            if(!isQRCDecoding) {
                isQRCDecoding = true
                // QR decoding runs in up to two passes. The first pass reads portraitBmp as it is.
                // When that finds nothing, scanQRC sets qrcIsSecondTry and runs this again with a
                // brightness-adjusted copy. Once both flags are false, later calls keep reusing
                // the last adjusted QRCBmp.
                val inputImage: InputImage = if (qrcIsFirstTry) {
                    InputImage.fromBitmap(portraitBmp, 0)
                } else {
                    val bPercentage: Int = calculateBrightnessEstimate(portraitBmp, 100)
                    if (qrcIsSecondTry) {
                        qrcIsSecondTry = false
                        // The brightness shift is 40 minus the estimate: an estimate of 70 gives
                        // -30 and an estimate of 15 gives +25. Contrast stays at 1.
                        QRCBmp = changeBitmapContrastBrightness(
                            portraitBmp,
                            1f,
                            40f - bPercentage // shift brightness toward 40
                        )
                    }
                    InputImage.fromBitmap(QRCBmp, 0)
                }
                scanQRC(inputImage)
            }
        } catch (ex: Exception){
            var logMessage = "[Exception in DetectorActivity:qrcProcessing] [${ex.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", logMessage)
        }
    }

    private fun scanFaces(inputImage : InputImage) {
        try {

            videoStreamFaceDetector?.let {
               var task = it.process(inputImage)
                task?.let {
                    it.addOnSuccessListener { faces ->

                        if (faces.size == 0) {
                            //Make sure that there are no faces for 3 frames
                            noFace++
                            if (noFace >= 3) {
                                // This is reached after three consecutive frames with no face, so
                                // a single empty frame leaves tracking alone. noFace returns to 0,
                                // so while faces stay absent this clearing repeats every third
                                // frame.
                                faceAvailable = false
                                noFace = 0
                                currentTrackingID = -1
                                unRecognizeTimeList.clear()
                                graphicOverlay!!.clearFaceGraphics()
                                Log.d("NoFace", "No Faces")
                                MyApplication.getInstance().utils.writeLogFile("NoFaces", "scanFaces:NoFaces")

                            }
                            graphicOverlay!!.postInvalidate()
                            // On the empty path the next frame is requested here. Non-empty
                            // results go to onFacesDetected instead.
                            readyForNextImage()
                            return@addOnSuccessListener
                        }
                        if (!faces.isEmpty()) {
                            noFace = 0
                            onFacesDetected(faces)
                        }
                    }
                }
            }
        }
        catch(ex:Exception){
            readyForNextImage()
            var logMessage = "[Exception in DetectorActivity:scanFaces] [${ex.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", logMessage)
        }
    }




    /**
     * When insertSpaces is true, this puts one space between characters: "1234" becomes "1 2 3 4"
     * and the trailing space is removed. An empty id stays empty, and with false the id is
     * returned unchanged.
     */
    private fun createSpacesInString(riderId: String, insertSpaces: Boolean): String {
        val riderIdAddSpaces = StringBuilder()

        for (aRiderId in riderId.toCharArray()) {
            riderIdAddSpaces.append(aRiderId)
            if (insertSpaces)
                riderIdAddSpaces.append(" ")
        }

        if (insertSpaces)
            riderIdAddSpaces.setLength(if (riderIdAddSpaces.isNotEmpty()) riderIdAddSpaces.length - 1 else 0)

        return riderIdAddSpaces.toString()
    }

    private fun scanQRC(inputImage: InputImage) {
        try {

            val options = BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                .build()

            val scanner = BarcodeScanning.getClient(options)

            val graphics = ArrayList<BarcodeGraphic>()
            scanner.process(inputImage)
                .addOnSuccessListener { barcodes ->

                    if (qrcIsFirstTry) {
                        qrcIsFirstTry = false
                        qrcIsSecondTry = barcodes.size == 0
                    } else if (qrcIsSecondTry)
                        qrcIsSecondTry = false

                    for (barcode in barcodes) {

                        Log.d("scanQRC", "Scanned QRC: ${barcode.displayValue}")

                        val qrcJsonDataStr: String? = barcode.rawValue
                        // A barcode with no raw value, or only whitespace, gets no graphic at all.
                        if (qrcJsonDataStr != null && !qrcJsonDataStr.isBlank()) {
                            try {
                                val qrJsonData = JSONObject(qrcJsonDataStr)

                                // Missing keys fall back to defaults: the ids to "", the name to
                                // "Rider <id>" and the locale to the app language.
                                val riderId = if (qrJsonData.has("R")) qrJsonData.getString("R") else ""
                                val cpId = if (qrJsonData.has("P")) qrJsonData.getString("P") else ""
                                val conformationNo = if (qrJsonData.has("C")) qrJsonData.getString("C") else ""
                                val riderName = if(qrJsonData.has("RN")) qrJsonData.getString("RN") else "Rider $riderId"
                                val excludeDates = if(qrJsonData.has("ED")) qrJsonData.getString("ED") else ""
                                val locale = if(qrJsonData.has("L")) qrJsonData.getString("L") else MyApplication.getInstance().utils.appLanguage
                                val conf = 1.0f
                                val rect = RectF()
                                val newRider1 = FaceRecognition(riderId, riderName, "", conf, rect)
                                // A rider id of two characters or fewer, including a missing "R"
                                // key, still gets an overlay graphic. It shows the invalid-code
                                // message and is not onboarded.
                                if (riderId.length > 2) {
                                    newRider1.programId = cpId
                                    newRider1.confirmationNo = conformationNo
                                    graphics.add(BarcodeGraphic(graphicOverlay, barcode, newRider1))
                                } else {
                                    graphics.add(BarcodeGraphic(graphicOverlay, barcode, newRider1))
                                    invalidQRCMessage(riderId, true)
                                    continue
                                }

                                // Riders are keyed by riderId, cpId and conformationNo joined with
                                // no separator, which is the same key used when storing below.
                                var riderWoutProgram = recognizedRiders[riderId + cpId + conformationNo]

                                if (riderWoutProgram == null) {
                                    val id =
                                        "${System.currentTimeMillis()}${riderId}"
                                    riderWoutProgram = RecognizedRider(
                                        id,
                                        conformationNo,
                                        newRider1,
                                        MyApplication.getInstance().utils.currentDateTime(0),
                                        false,
                                        false
                                    )
                                    recognizedRiders[newRider1.riderId + newRider1.programId + newRider1.confirmationNo] = riderWoutProgram
                                }
                                // Outside admin mode each key is onboarded once. A rider whose
                                // request was already sent, or whose recognition time lies in the
                                // future, is skipped. In admin mode every scan sends the request
                                // again.
                                if (!MyApplication.getInstance().sharedPrefManager.adminMode) {
                                    if (riderWoutProgram.onBoardingRequestSent) {
                                        continue
                                    }
                                    val secsFromJoining =
                                        MyApplication.getInstance().utils.getTimeDiffFromNow(
                                        riderWoutProgram.recognitionTime,
                                        true
                                    )
                                    if (secsFromJoining < 0) continue
                                }
                                recognizedRiders[riderId + cpId + conformationNo] = riderWoutProgram

                                onBoardingAPI(
                                    "",
                                    qrcJsonDataStr,
                                    "",
                                    riderId,
                                    "",
                                    riderWoutProgram.riderKey,
                                    "",
                                    ""
                                )

                                // The rider is marked right after the call is issued, so later
                                // scans of the same code are skipped outside admin mode.
                                riderWoutProgram.onBoardingRequestSent = true

                                val message: String = MyApplication.getInstance().utils.selectMessageFromVerbalList("Greeting", locale, riderName, newRider1)

                                val uniqueId = createSpacesInString(riderId, true).trim() + cpId + conformationNo
                                addMessage(uniqueId, message, MyApplication.getInstance().utils.appLanguage)
                            } catch (ex: Exception) {
                                // Any failure while parsing or onboarding, including a rawValue
                                // that isn't a JSON object, draws the barcode without a rider and
                                // shows the generic invalid-code message.
                                graphics.add(BarcodeGraphic(graphicOverlay, barcode, null))
                                invalidQRCMessage("", false)
                            }
                        }
                    }
                    // The flag has to be cleared before the retry is launched, or the guard in
                    // qrcProcessing would drop the second pass.
                    isQRCDecoding = false
                    if (qrcIsSecondTry) {
                        // Retry with a brightness-adjusted bitmap
                        CoroutineScope(Dispatchers.Default).launch {
                            qrcProcessing()
                        }
                    }

                    // The QR overlay is replaced with this frame's graphics, so codes no longer in
                    // view disappear.
                    graphicOverlay!!.clearQRCGraphics()
                    graphicOverlay!!.addQRCGraphics(graphics)
                }
                .addOnFailureListener {
                    isQRCDecoding = false
                    System.out.print(it.message)
                }

        } catch (ex: Exception) {
            isQRCDecoding = false
            var logMessage = "[Exception in DetectorActivity:scanQRC]  [${ex.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", logMessage)
        }
    }




}
