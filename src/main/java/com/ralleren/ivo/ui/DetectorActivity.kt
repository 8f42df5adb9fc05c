package com.ralleren.ivo.ui

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ImageReader
import android.speech.tts.TextToSpeech
import android.util.Size
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.mlkit.vision.face.FaceDetector
import com.ralleren.ivo.classes.Affiliate
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.classes.FaceSample
import com.ralleren.ivo.classes.IVOSpeechEngine
import com.ralleren.ivo.classes.RecognizedRider
import com.ralleren.ivo.classes.UnRecognizedRider
import com.ralleren.ivo.facenet.model.FaceNetModel
import com.ralleren.ivo.facenet.model.MaskDetectionModel
import com.ralleren.ivo.facenet.model.ModelInfo
import com.ralleren.ivo.facenet.model.Models
import com.ralleren.ivo.services.GPSTracker
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.classifier.MaskClassifier
import com.ralleren.ivo.ui.classifier.MyObjectDetector
import com.ralleren.ivo.ui.env.BorderedText
import com.ralleren.ivo.ui.viewmodel.DetectorViewModel
import com.ralleren.ivo.ui.viewmodel.DetectorViewModelFactory
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

class DetectorActivity() : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {

    internal var graphicOverlay: GraphicOverlay? = null

    lateinit var faceNetModel: FaceNetModel

    private val useXNNPack = true
    private val metricToBeUsed = "l2"
    private val modelInfo: ModelInfo = Models.FACENET

    /**
     * This is a plain HashMap, unlike the concurrent maps below, so access from several threads
     * needs outside locking.
     */
    private val nameScoreHashmap = HashMap<String, ArrayList<Float>>()

    /**
     * A TimerTask can be scheduled only once, so repeating an action needs a new task; these
     * fields keep the current task so it can be cancelled.
     */
    private var qrcSquareTimerTask : TimerTask? = null
    private var addRiderFaceTimerTask : TimerTask? = null
    private var passwordButtonTimerTask : TimerTask? = null
    private var allowPushMessageTimerTask : TimerTask? = null

    private var settingsDialog: Dialog? = null
    private var switchATSPDialog: Dialog? = null
    private var vehicleDialog: Dialog? = null
    private var passwordDialog: Dialog? = null
    private var addNewFaceDialog: Dialog? = null
    private var tvStatus: TextView? = null
    private var objectDetector: MyObjectDetector? = null
    private var maskDetectionModel: MaskDetectionModel? = null
    var faceAvailable = false
    var noFace = 0
    private var rgbFrameBitmap: Bitmap? = null
    private var croppedBitmap: Bitmap? = null
    private var faceBitmap: Bitmap? = null
    private var objectBitmap: Bitmap? = null
    private var portraitBmp: Bitmap? = null
    private var QRCBmp: Bitmap? = null

    private var sensorOrientation: Int? = null
    private var portraitMatrix: Matrix? = null
    var invertedCroppedMatrix: Matrix? = null
    private var croppedMatrix: Matrix? = null
    var invertedPortraitMatrix: Matrix? = null
    private var isQRCDecoding: Boolean = false

    private var borderedText: BorderedText? = null
    private var gcCounter = 0

    private var staticImageFaceDetector: FaceDetector? = null
    private var videoStreamFaceDetector: FaceDetector? = null
    private var videoMaskDetectorClassifier : MaskClassifier? = null

    private val lock = ReentrantLock()
    /**
     * The condition is bound to lock: await and signal must be called while holding lock, or they
     * throw IllegalMonitorStateException.
     */
    private val condition = lock.newCondition()

    lateinit var viewModel: DetectorViewModel
    private lateinit var viewModelFactory: DetectorViewModelFactory
    private var useGpu = false
    internal var qrcIsFirstTry = true
    private var qrcIsSecondTry = false
    private var isOnBoardingInProcess= false
    private var isSameQRC = false
    var isIvoAppUpdating= false
    internal var isRefreshFacesInProgress= false
    var isNewFace = false
    internal var facesPulledFromBackOffice = false

    // globals for eye and head adjustment
    internal var tvFetchRiderFaces: TextView? = null
    private var etEyeValue: EditText? = null
    private var etHeadValue: EditText? = null
    private var llEyeAdjustment: LinearLayout? = null
    private var llHeadAdjustment: LinearLayout? = null
    private var eyeValue: String? = null
    private var headValue: String? = null

    private var allowPushUpdates = true
    private var allFacesIndex = 1

    private var ivFace1: ImageView? = null
    private var ivFace2: ImageView? = null
    private var ivFace3: ImageView? = null
    internal var progressBar: ProgressBar? = null

    internal var registerFaceCounter = 0
    internal var facesUpdateFirstTime = true


    /**
     * Each java.util.Timer runs its tasks one after another on its own background thread, so a
     * slow task delays only later tasks on the same timer. A cancelled Timer accepts no new tasks.
     */
    private val qrcSquareTimer = Timer()
    private val addRiderFaceTimer = Timer()
    private val passwordButtonTimer = Timer()
    private val allowPushMessageTimer = Timer()


    var totalKnownF = 0
    var totalKnownR = 0
    var totalKnownL = 0
    var totalKnownU = 0
    var totalKnownD = 0
    var totalUnknownF = 0
    var totalUnknownR = 0
    var totalUnknownL = 0
    var totalUnknownU = 0
    var totalUnknownD = 0
    var totalFaces = 0
    var uniqueFaces = 0
    var newFaces = 0
    var sampleCollected = 0
    var sampleKnown = 0
    /**
     * Locale.US keeps the pattern's digits ASCII whatever the device locale is; 14:05:09 formats
     * as "140509", then month, day and four-digit year. SimpleDateFormat holds mutable state, so
     * formatting from several threads at once needs outside synchronization.
     */
    internal val dateTimeFormat = SimpleDateFormat("HHmmss MMddyyyy", Locale.US)

    private var affiliateList = ArrayList<Affiliate>()
    /**
     * ConcurrentHashMap rejects null keys and values, so absence must be shown by a missing key,
     * not a stored null.
     */
    private var unRecognizeTimeList = ConcurrentHashMap<Int, String>()
    private var gpsTracker: GPSTracker? = null

    var riderListFromBackOffice = ArrayList<FaceRecognition>() // keeps all distinct recognitions from backoffice

    var recognizedRiderRecognitions = ConcurrentHashMap<Int, FaceRecognition>() // keeps all recognized riders recognition (face that are, totally guaranteed, to be for sure the one that recognized)
    val recognizedRiders = ConcurrentHashMap<String, RecognizedRider>() // keeps all recognized riders data

    private var unknownRecognizedRecognitions = ConcurrentHashMap<Int, FaceRecognition>() // holds unknown rider recognitions for each face for that rider
    private val unRecognizedRiders = ConcurrentHashMap<String, UnRecognizedRider>() // keeps all unknown riders data


    // Messages handler
    private lateinit var messagesThread: IVOSpeechEngine


    internal var addPending = false
    var badFaces = 0
    var bestSample = 0

    private var allTrackingIdList = ConcurrentHashMap<Int, FaceSample>()
    private var availableTrackingIdList = ConcurrentHashMap<Int, Boolean>()
    private var currentTrackingID = -1

    private var textToSpeech: TextToSpeech? = null

    private var container: FrameLayout? = null
    internal var qrcBorder: FrameLayout? = null

    internal var isRegisterNewFace = false

    internal var passwordCounter = 0

    var lastHour = "0"

    private var recognitionToUpdate: FaceRecognition? = null

    // permanently hold this flag
    companion object {
        /**
         * Kept in the companion, this flag has one value per process, shared by every instance and
         * not reset when the activity is recreated.
         */
        internal var objectDetectionInProcess = false

        private val DESIRED_PREVIEW_SIZE = Size(1280, 720)

        const val TF_OBJECT_SIZE = 300
        const val TF_FACE_INPUT_160 = 160
        const val TF_FACE_INPUT_224 = 224

        private const val TF_OD_API_MODEL_FILE = "detect.tflite"
        private const val TF_OD_API_LABELS_FILE = "labelmap.txt"
        private const val TF_MASk_MODEL_FILE = "mask_detector.tflite"
        private const val TF_MASK_LABELS_FILE = "file:///android_asset/mask_labelmap.txt"

        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var detectorActivity : DetectorActivity
        private const val MAINTAIN_ASPECT = false
        private const val TEXT_SIZE_DIP = 10f
    }


}
