/*
 * Runs a camera kiosk that recognizes riders and requests their onboarding. Each frame in
 * processImage is mirrored, then drawn into a half-size cropped bitmap for ML Kit face detection
 * and into a full-size portrait bitmap used for face crops and QR scans; object detection starts
 * when none is running. onFacesDetected collects samples per tracking id and checks the best
 * sample for a mask. It then matches the sample against back-office or remembered unknown
 * embeddings, and onBoardingAPI reports matches while addMessage queues speech. Startup runs
 * onCreate, then basicInitialization (affiliate, vehicle, handshake); a successful handshake opens
 * the web socket and starts the fetch and status schedulers.
 */
package com.ralleren.ivo.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.media.ImageReader
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.MyExceptionHandler
import com.ralleren.ivo.classes.Affiliate
import com.ralleren.ivo.classes.DownloadFile
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.classes.FaceSample
import com.ralleren.ivo.classes.IVOMessageToSpeak
import com.ralleren.ivo.classes.IVOSpeechEngine
import com.ralleren.ivo.classes.MessageToSpeak
import com.ralleren.ivo.classes.RecognizedRider
import com.ralleren.ivo.classes.UnRecognizedRider
import com.ralleren.ivo.data.api.ApiHelper
import com.ralleren.ivo.data.api.RetrofitBuilder
import com.ralleren.ivo.data.models.requests.HandShakeRequest
import com.ralleren.ivo.data.models.requests.OnBoardingRequest
import com.ralleren.ivo.data.models.requests.RegisterRiderRequest
import com.ralleren.ivo.data.models.requests.RiderFacesIndexBasedRequest
import com.ralleren.ivo.data.models.requests.RiderFacesVehicleBasedRequest
import com.ralleren.ivo.data.models.requests.StatusUpdateRequest
import com.ralleren.ivo.data.models.responses.AffiliatesResponse
import com.ralleren.ivo.data.models.responses.OnBoardingResponse
import com.ralleren.ivo.data.models.responses.RegisterRiderResponse
import com.ralleren.ivo.data.models.responses.RiderFacesIndexBasedResponse
import com.ralleren.ivo.data.models.responses.RiderFacesVehicleBasedResponse
import com.ralleren.ivo.data.models.responses.StatusUpdateResponse
import com.ralleren.ivo.enumuration.FaceDirection
import com.ralleren.ivo.facenet.model.FaceNetModel
import com.ralleren.ivo.facenet.model.MaskDetectionModel
import com.ralleren.ivo.facenet.model.ModelInfo
import com.ralleren.ivo.facenet.model.Models
import com.ralleren.ivo.services.GPSTracker
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.services.websocket.WebSocketManager
import com.ralleren.ivo.ui.classifier.MaskClassifier
import com.ralleren.ivo.ui.classifier.MyObjectDetector
import com.ralleren.ivo.ui.env.BorderedText
import com.ralleren.ivo.ui.env.ImageUtils
import com.ralleren.ivo.ui.models.TFFaceMaskDetectionModel
import com.ralleren.ivo.ui.models.TFLiteObjectDetectionAPIModel
import com.ralleren.ivo.ui.viewmodel.DetectorViewModel
import com.ralleren.ivo.ui.viewmodel.DetectorViewModelFactory
import com.ralleren.ivo.utils.Resource
import com.ralleren.ivo.utils.Status
import com.ralleren.ivo.utils.Utils
import com.ralleren.ivo.utils.Utils.Companion.AFF_ID
import com.ralleren.ivo.utils.Utils.Companion.BASE_URL
import es.dmoral.toasty.Toasty
import ralleren.ivo.R
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.json.JSONObject

/**
 * Acts as the ImageReader listener and, after a successful handshake, as the MessageListener
 * passed to WebSocketManager.init, so socket events arrive in onConnectSuccess, onConnectFailed,
 * onClose and onMessage.
 */
class DetectorActivity() : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {

    /***********************************************************************************************
     * Global Objects Declaration
     **********************************************************************************************/

    internal var graphicOverlay: GraphicOverlay? = null

    /**
     * Built in onCreate before frames are handled. getFaceEmbedding turns a face bitmap, which the
     * callers here scale to cropSize, into the float vector that runRecognitionModel,
     * findNearestUnknown, addUnrecognizedFace and cropFaceAndCreateEmbedding compare or store.
     */
    lateinit var faceNetModel: FaceNetModel

    /**
     * Handed to FaceNetModel together with useGpu when onCreate builds the model.
     */
    private val useXNNPack = true
    /**
     * Selects the distance function and threshold throughout this class. "cosine" picks
     * cosineSimilarity and modelInfo.cosineThreshold; any other value, such as the "l2" set here,
     * picks L2Norm and modelInfo.l2Threshold. With L2 a smaller value means a closer face.
     */
    private val metricToBeUsed = "l2"
    /**
     * Supplies the model description to FaceNetModel. It also supplies the l2Threshold or
     * cosineThreshold that serves as the starting and accepting distance in recognition, and that
     * settingsDialog shows as the default face threshold.
     */
    private val modelInfo: ModelInfo = Models.FACENET

    /**
     * Scratch map from a rider key, or an unknown rider's uniqueID, to the distances computed
     * during one call of runRecognitionModel or findNearestUnknown. Both methods log it and clear
     * it before returning, so it carries nothing between calls unless an exception skips the
     * clear.
     */
    private val nameScoreHashmap = HashMap<String, ArrayList<Float>>()

    /**
     * Holds the pending hide task for qrcSquareTimer, so a new book, laptop or cell phone
     * detection can cancel it and restart the five-second countdown.
     */
    private var qrcSquareTimerTask : TimerTask? = null
    /**
     * Pending RegisterFaceCounterTimerTask. Each tap on the add-rider area cancels it and
     * schedules a new one, so only the task from the last tap of a burst runs.
     */
    private var addRiderFaceTimerTask : TimerTask? = null
    /**
     * Pending PasswordCounterTimerTask, replaced on every tap on the admin area in the same way as
     * the add-rider task.
     */
    private var passwordButtonTimerTask : TimerTask? = null
    /**
     * Pending task that sets allowPushUpdates back to true three seconds after the latest
     * refreshTripList call.
     */
    private var allowPushMessageTimerTask : TimerTask? = null

    /**
     * Each dialog reference is kept so its show method can check isShowing before building
     * another. isReadyForNextImage also uses the settings, vehicle, add-face and affiliate dialogs
     * to hold back frames while one of them is visible.
     */
    private var settingsDialog: Dialog? = null
    private var switchATSPDialog: Dialog? = null
    private var vehicleDialog: Dialog? = null
    /**
     * Not consulted by isReadyForNextImage, so frames keep flowing while the password prompt is
     * open.
     */
    private var passwordDialog: Dialog? = null
    private var addNewFaceDialog: Dialog? = null
    /**
     * Visible only while activation is required (see updateActivationStatus). isReadyForNextImage
     * returns true only while this view is GONE, so its visibility pauses frame processing.
     */
    private lateinit var tvStatus: TextView
    // Object detection model
    private lateinit var objectDetector: MyObjectDetector
    private var maskDetectionModel: MaskDetectionModel? = null
    /**
     * Set in onFacesDetected once a face has been cropped, and reset after three consecutive empty
     * detection results.
     */
    private var faceAvailable = false
    /**
     * Counts consecutive frames with no detected face; scanFaces resets it to zero on any
     * non-empty result and after it reaches three.
     */
    private var noFace = 0
    /**
     * Full preview frame of previewWidth by previewHeight. processImage fills it from getRgbBytes,
     * then replaces it with its mirrored copy each frame.
     */
    private var rgbFrameBitmap: Bitmap? = null
    // Cropped camera frame
    private var croppedBitmap: Bitmap? = null
    /**
     * Scratch 224x224 target that onFacesDetected draws each face area into through a
     * translate-and-scale matrix.
     */
    private var faceBitmap: Bitmap? = null
    /**
     * 300x300 input for objectDetector, rebuilt in detectObjects from a centred square of
     * croppedBitmap.
     */
    private lateinit var objectBitmap: Bitmap
    /**
     * Preview frame rotated to screen orientation at full size; face crops and the first QR scan
     * attempt read from it.
     */
    private lateinit var portraitBmp: Bitmap
    /**
     * Brightness-shifted copy of portraitBmp used by QR retries in qrcProcessing. It is allocated
     * at oriented size in onPreviewSizeChosen and replaced by changeBitmapContrastBrightness.
     */
    private lateinit var QRCBmp: Bitmap

    /**
     * Camera rotation minus screen orientation, set in onPreviewSizeChosen. A value of 90 or 270
     * means width and height swap, and its absolute value feeds the transformation matrices.
     */
    private var sensorOrientation: Int? = null
    /**
     * Maps preview coordinates into portraitBmp; onFacesDetected also uses it to move face boxes
     * from preview into portrait coordinates.
     */
    private var portraitMatrix: Matrix? = null
    /**
     * Inverse of croppedMatrix, so a face box found in croppedBitmap can be mapped back to preview
     * coordinates.
     */
    private var invertedCroppedMatrix: Matrix? = null
    /**
     * Maps the preview frame into croppedBitmap, which is half the oriented size.
     */
    private var croppedMatrix: Matrix? = null
    /**
     * Inverse of portraitMatrix, computed in onPreviewSizeChosen.
     */
    private var invertedPortraitMatrix: Matrix? = null
    /**
     * Keeps a single barcode scan in flight: qrcProcessing sets it, and scanQRC clears it on
     * success, failure and exception.
     */
    private var isQRCDecoding: Boolean = false

    /**
     * Monospace text drawer sized from TEXT_SIZE_DIP in onPreviewSizeChosen.
     */
    private var borderedText: BorderedText? = null
    /**
     * Ticks once per generalTimerTask run, every 3 seconds; at 20 it resets and calls System.gc,
     * roughly once a minute.
     */
    private var gcCounter = 0

    /**
     * ML Kit client for back-office still images in cropFaceAndCreateEmbedding. It is separate
     * from the live-stream client, though both are built from the same options.
     */
    private var staticImageFaceDetector: FaceDetector? = null
    // ML Kit face detection
    private var videoStreamFaceDetector: FaceDetector? = null
    /**
     * Mask classifier created in onPreviewSizeChosen; onFacesDetected treats a top result with id
     * "1" as a masked face.
     */
    private lateinit var videoMaskDetectorClassifier : MaskClassifier

    /**
     * lock and condition let riderImageFromBackOfficeProcessing wait, for at most two seconds,
     * until cropFaceAndCreateEmbedding signals that its ML Kit callback has finished.
     */
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()

    /**
     * Created in basicInitialization. handShakeApi, the API methods and the register calls need
     * that to have run first, because the property is lateinit.
     */
    lateinit var viewModel: DetectorViewModel
    private lateinit var viewModelFactory: DetectorViewModelFactory
    private var useGpu = false
    /**
     * The first QR attempt scans portraitBmp as it is. scanQRC turns this flag off after that
     * first result, and qrcIsSecondTry then decides whether one brightness-adjusted retry follows.
     */
    internal var qrcIsFirstTry = true
    /**
     * True only between a first scan that found no barcode and the retry that consumes it.
     * qrcProcessing clears it when it builds QRCBmp.
     */
    private var qrcIsSecondTry = false
    /**
     * Set while an onboarding request is outstanding. The onboarding response or error clears it,
     * as does every ivoStatusUpdateScheduler tick. In admin mode it gates new onboarding in
     * processRecognizedRider and in the unknown-rider retry check.
     */
    private var isOnBoardingInProcess= false
    /**
     * Blocks repeated invalid-QR messages until the delayed reset in invalidQRCMessage runs.
     */
    private var isSameQRC = false
    /**
     * While true, downloadNewApp does nothing.
     */
    var isIvoAppUpdating= false
    /**
     * Set by refreshTripList before it reschedules face fetching, and cleared when a fetch fails
     * or sync is off; a refresh is skipped while it is set.
     */
    internal var isRefreshFacesInProgress= false
    /**
     * Set when a tracking id is seen for the first time. The mask branch consumes it, so the
     * remove-mask message is queued once per new face.
     */
    private var isNewFace = false
    /**
     * Gates isReadyForNextImage: no frames are taken until faces have been loaded, a fetch has
     * failed, or face sync is disabled.
     */
    internal var facesPulledFromBackOffice = false

    // globals for eye and head adjustment
    internal lateinit var tvFetchRiderFaces: TextView
    /**
     * The eye and head edit fields; their watchers in onCreate keep eyeValue and headValue in step
     * with the text.
     */
    private lateinit var etEyeValue: EditText
    private lateinit var etHeadValue: EditText
    private lateinit var llEyeAdjustment: LinearLayout
    private lateinit var llHeadAdjustment: LinearLayout
    /**
     * Current text of etEyeValue, or "0" when the field is emptied; that "0" is kept only in
     * memory.
     */
    private lateinit var eyeValue: String
    /**
     * Current text of etHeadValue. A non-empty value is also saved through saveHeadValue, while
     * the "0" for an empty field is not persisted.
     */
    private lateinit var headValue: String

    /**
     * Gate for refreshTripList: a call made while it is false is dropped, and
     * allowPushMessageTimerTask sets it back to true three seconds after the latest call.
     */
    private var allowPushUpdates = true
    /**
     * Page index sent as the only field of RiderFacesIndexBasedRequest.
     */
    private var allFacesIndex = 1

    /**
     * Three thumbnail slots for faces sent to onBoardingAPI. Each slot's tag holds the riderKey,
     * so hideMatchingFaces can hide the slot when that onboarding answers.
     */
    private lateinit var ivFace1: ImageView
    private lateinit var ivFace2: ImageView
    private lateinit var ivFace3: ImageView
    /**
     * Shown while an API observer reports LOADING and hidden on SUCCESS or ERROR.
     */
    internal lateinit var progressBar: ProgressBar

    /**
     * Counts taps on the add-rider area; RegisterFaceCounterTimerTask reads it one second after
     * the last tap.
     */
    internal var registerFaceCounter = 0
    internal var facesUpdateFirstTime = true


    /**
     * Each Timer owns one background thread. onPause cancels the pending tasks but keeps the
     * timers for reuse, and onDestroy cancels the timers themselves.
     */
    private val qrcSquareTimer = Timer()
    private val addRiderFaceTimer = Timer()
    private val passwordButtonTimer = Timer()
    private val allowPushMessageTimer = Timer()


    /**
     * Per-direction counts of faces handed on as known (totalKnown*) or unknown (totalUnknown*)
     * riders, keyed by the first letter of the face direction. recognitionTableEntry writes them
     * with the other counters as one tab-separated line and does not reset them.
     */
    private var totalKnownF = 0
    private var totalKnownR = 0
    private var totalKnownL = 0
    private var totalKnownU = 0
    private var totalKnownD = 0
    private var totalUnknownF = 0
    private var totalUnknownR = 0
    private var totalUnknownL = 0
    private var totalUnknownU = 0
    private var totalUnknownD = 0
    /**
     * totalFaces counts faces wider than the head-size setting, uniqueFaces counts new tracking
     * ids, and newFaces counts faces handed to known or unknown processing.
     */
    private var totalFaces = 0
    private var uniqueFaces = 0
    private var newFaces = 0
    /**
     * sampleCollected counts every FaceSample.addSample call. sampleKnown counts every frame of a
     * face that is already in recognizedRiderRecognitions outside admin mode.
     */
    private var sampleCollected = 0
    private var sampleKnown = 0
    /**
     * Hours, minutes and seconds, a space, then month, day and year, all as digits; Locale.US
     * keeps ASCII digits whatever the device locale.
     */
    internal val dateTimeFormat = SimpleDateFormat("HHmmss MMddyyyy", Locale.US)

    /**
     * Filled by getAffiliates from the server's familyList; showAffiliateSelectionDialog builds
     * one radio button per entry.
     */
    private var affiliateList = ArrayList<Affiliate>()
    // Need this to calculate the time that this face (unknown) appeared
    private var unRecognizeTimeList = ConcurrentHashMap<Int, String>()
    /**
     * Created in basicInitialization when missing or without a location. handShakeApi,
     * statusUpdateApi and onBoardingAPI dereference it with !!, so they throw if it is still null.
     */
    private var gpsTracker: GPSTracker? = null

    /**
     * getRiderData and sortRiderList lock on the list itself while reading or sorting it;
     * runRecognitionModel compares each entry's embeddings against the live face.
     */
    var riderListFromBackOffice = ArrayList<FaceRecognition>() // keeps all distinct recognitions from backoffice

    /**
     * Keyed by ML Kit tracking id. Outside admin mode, a face whose id is present skips
     * recognition and reuses the stored result. clearOldTrackingIds drops ids missing from the
     * latest frame.
     */
    var recognizedRiderRecognitions = ConcurrentHashMap<Int, FaceRecognition>() // keeps all recognized riders recognition (face that are, totally guaranteed, to be for sure the one that recognized)
    /**
     * Keyed by riderId + programId + confirmationNo joined without a separator, e.g. "123" + "P1"
     * + "C9" gives "123P1C9". Holds the onboarding state that scanQRC and processRecognizedRider
     * check.
     */
    val recognizedRiders = ConcurrentHashMap<String, RecognizedRider>() // keeps all recognized riders data

    /**
     * Keyed by tracking id; holds the retryCount and aobTime that govern repeated onboarding of
     * unknown faces.
     */
    private var unknownRecognizedRecognitions = ConcurrentHashMap<Int, FaceRecognition>() // holds unknown rider recognitions for each face for that rider
    /**
     * Keyed by the uniqueID number as a string ("1", "2", ...) chosen in addUnrecognizedFace.
     * Entries are removed once getTimeDiffFromNow of their recognitionTime reaches zero.
     */
    private val unRecognizedRiders = ConcurrentHashMap<String, UnRecognizedRider>() // keeps all unknown riders data


    // Messages handler
    private lateinit var messagesThread: IVOSpeechEngine


    /**
     * Cleared when a newly registered face opens the add-face dialog.
     */
    internal var addPending = false
    /**
     * badFaces counts best-sample failures and faces rejected for enrollment; bestSample counts
     * successful best-sample picks.
     */
    private var badFaces = 0
    private var bestSample = 0

    //Per tracking-id state
    private var allTrackingIdList = ConcurrentHashMap<Int, FaceSample>()
    /**
     * Rebuilt at the start of every onFacesDetected call from the tracking ids of faces that
     * passed the size check; clearOldTrackingIds drops state for ids not in it.
     */
    private var availableTrackingIdList = ConcurrentHashMap<Int, Boolean>()
    // This is necessary to keep track of the same rider that is already processed
    private var currentTrackingID = -1

    /**
     * Initialized asynchronously in onCreate. speakMessage switches its language per message and
     * adds speech with QUEUE_ADD.
     */
    private lateinit var textToSpeech: TextToSpeech

    private var container: FrameLayout? = null
    /**
     * Border around the QR area. detectObjects shows it when a book, laptop or cell phone is
     * detected, and it is hidden five seconds after the last such detection.
     */
    internal lateinit var qrcBorder: FrameLayout

    /**
     * When true, the next cropped face opens showAddFaceDialog and the flag is cleared.
     */
    internal var isRegisterNewFace = false

    /**
     * Counts taps on the admin area; PasswordCounterTimerTask reads it one second after the last
     * tap.
     */
    internal var passwordCounter = 0

    /**
     * Hour string of the last statistics line. The initial "0" differs from every two-digit hour
     * such as "00", so the first top-of-hour tick always writes a line.
     */
    private var lastHour = "0"

    /**
     * Set by the add-face dialog's Add button to the recognition being registered.
     */
    private var recognitionToUpdate: FaceRecognition? = null

    /**
     * Side length that faces are scaled to before embedding in onFacesDetected,
     * cropFaceAndCreateEmbedding and the add-face path.
     */
    private val cropSize = 160                          // Recognition Model Input Size.

    /**
     * Log file names for known and unknown match results.
     */
    private val RECOGNIZED_RIDER = "RecognizedRider"
    private val UNKNOWN_RECOGNIZED_RIDER = "UnknownRecognizedRider"
    private val tag = "FacesBB"
    private val colorRed = Color.RED
    private val colorYellow = Color.YELLOW

    // permanently hold this flag
    companion object {
        /**
         * Lives in the companion, so every instance shares it. processImage sets it before
         * launching ProcessImageTask and skips object detection while it is true; the exception
         * path in processImage resets it.
         */
        internal var objectDetectionInProcess = false

        /**
         * Preview size requested in portrait orientation by getDesiredPreviewFrameSize.
         */
        private val DESIRED_PREVIEW_SIZE = Size(1280, 720)

        const val TF_OBJECT_SIZE = 300
        const val TF_FACE_INPUT_160 = 160
        const val TF_FACE_INPUT_224 = 224

        private const val TF_OD_API_MODEL_FILE = "detect.tflite"
        private const val TF_OD_API_LABELS_FILE = "labelmap.txt"
        private const val TF_MASK_MODEL_FILE = "mask_detector.tflite"
        private const val TF_MASK_LABELS_FILE = "file:///android_asset/mask_labelmap.txt"

        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         * The activity is held in a static field, and the annotation silences the lint warning
         * about it.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var detectorActivity : DetectorActivity
        private const val MAINTAIN_ASPECT = false
        /**
         * Converted to pixels with the display metrics in onPreviewSizeChosen.
         */
        private const val TEXT_SIZE_DIP = 10f
        private const val OBJECT_DETECTOR_MODEL_PATH = "detect.tflite"
        private const val OBJECT_DETECTOR_LABEL_FILE = "labelmap.txt"
        private const val FACE_CLASSIFIER_MODEL_PATH = "mask_detector.tflite"
        private const val FACE_CLASSIFIER_LABEL_FILE = "file:///android_asset/mask_labelmap.txt"
        /**
         * Side of the mask classifier input and of faceBitmap; onFacesDetected also scales face
         * crops to it.
         */
        private const val FACE_CLASSIFIER_INPUT_SIZE = 224
        /**
         * Side of the object detector input; detectObjects scales its square crop to it.
         */
        private const val OBJECT_DETECTOR_INPUT_SIZE = 300
    }

    /**
     * Any exception during setup is logged and swallowed, so the activity stays open with whatever
     * fields were assigned before the failure.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        try {
            super.onCreate(savedInstanceState)

            // Publishes this instance in the companion field; each new instance, including one
            // started by triggerRebirth, overwrites it.
            detectorActivity = this

            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // Replaces the process-wide default uncaught exception handler, so a crash on any
            // thread without its own handler goes to MyExceptionHandler.
            Thread.setDefaultUncaughtExceptionHandler(
                MyExceptionHandler(
                    this
                )
            )
            // Applies only to the calling main thread: network access there is logged rather than
            // blocked.
            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog().build()
            )

            val rlAddRiderFace = findViewById<RelativeLayout>(R.id.rl_add_rider)
            val rlPasswordButton = findViewById<RelativeLayout>(R.id.rl_activate_admin)
            llEyeAdjustment = findViewById(R.id.ll_eye_movement)
            llHeadAdjustment = findViewById(R.id.ll_head_adjustment)
            progressBar = findViewById(R.id.progressBar)
            tvFetchRiderFaces = findViewById(R.id.tv_fetch_rider_faces)
            qrcBorder = findViewById<FrameLayout>(R.id.fl_qrc_border)
            tvStatus = findViewById(R.id.tv_status)
            ivFace1 = findViewById(R.id.iv_face1)
            ivFace2 = findViewById(R.id.iv_face2)
            ivFace3 = findViewById(R.id.iv_face3)
            etEyeValue = findViewById(R.id.et_eye_value)
            etHeadValue = findViewById(R.id.et_head_value)
            graphicOverlay = findViewById(R.id.graphic_overlayQRC)
            if (graphicOverlay == null) Log.d("DetectorActivity","graphicOverlayQRC is null")

            // enableTracking makes ML Kit assign a trackingId, which onFacesDetected dereferences
            // with !! for every face. setMinFaceSize(0.5f) asks only for faces whose head width is
            // at least half the image width.
            val realTimeOpts = FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setMinFaceSize(0.5f)
                .enableTracking()
                .build()

            // Separate clients for live frames and for back-office still images, built from the
            // same options.
            videoStreamFaceDetector = FaceDetection.getClient(realTimeOpts)
            staticImageFaceDetector = FaceDetection.getClient(realTimeOpts)
            faceNetModel = FaceNetModel(this, modelInfo, useGpu, useXNNPack)
            maskDetectionModel = MaskDetectionModel(this)
            // Initialization is asynchronous: the language is set only once the engine reports
            // SUCCESS, and messagesThread receives this engine further down.
            textToSpeech = TextToSpeech(
                getApplicationContext(),
                TextToSpeech.OnInitListener { status ->
                    if (status == TextToSpeech.SUCCESS) {
                        textToSpeech.language = Locale.US
                    }
                })
            // Seeds default English messages; a successful handshake later overwrites them with
            // server messages under the same keys.
            addVerbalMessages()

            eyeValue = MyApplication.instance.sharedPrefManager.eyeValue
            headValue = MyApplication.instance.sharedPrefManager.headValue

            if (MyApplication.instance.sharedPrefManager.faceIndex.isNotEmpty()) {
                MyApplication.instance.utils.FACE_CONFIDENCE_LEVEL = MyApplication.instance.sharedPrefManager.faceIndex.toDouble()
            }

            // A saved server URL wins; otherwise a built-in fallback address is used until the
            // handshake supplies one.
            if (MyApplication.instance.sharedPrefManager.sDHSUrl.isEmpty()) BASE_URL = "https://api.staging.example/api/"
            else BASE_URL = MyApplication.instance.sharedPrefManager.sDHSUrl
            // Restores the selected affiliate id, which basicInitialization checks for "-1" to
            // decide whether affiliates must be fetched first.
            AFF_ID = MyApplication.instance.sharedPrefManager.selectedAffiliate.affiliateID
            MyApplication.instance.utils.enableFaceDataSync = MyApplication.instance.sharedPrefManager.enableFaceDataSync

            etEyeValue.setText(eyeValue)
            etHeadValue.setText(headValue)

            // Eye watcher: a non-empty value is handed to OnTextChangedEyeSaveAction and kept, and
            // clearing the field sets eyeValue to "0".
            etEyeValue.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, bef: Int, cnt: Int) {
                    eyeValue = if (s.toString().isNotEmpty()) {
                       OnTextChangedEyeSaveAction(s)()
                       s.toString()
                    } else {
                        "0"
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, cnt: Int, after: Int) {}
                override fun afterTextChanged(edit: Editable?) {}
            })

            // Head watcher: each non-empty value is saved immediately. Clearing the field sets
            // headValue to "0" in memory only, so the saved value stays as it was.
            etHeadValue.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, bef: Int, cnt: Int) {
                    headValue = if (s.toString().isNotEmpty()) {
                        MyApplication.instance.sharedPrefManager.saveHeadValue(s.toString())
                        s.toString()
                    } else {
                        "0"
                    }

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, cnt: Int, after: Int) {}
                override fun afterTextChanged(edit: Editable?) {}
            })

            // Tap counter with a one-second debounce: every tap increments registerFaceCounter and
            // restarts the timer. Five taps 300 ms apart leave the counter at 5 and run a single
            // task one second after the fifth tap.
            rlAddRiderFace.setOnClickListener {
                registerFaceCounter += 1
                addRiderFaceTimerTask?.let {
                    it.cancel()
                    addRiderFaceTimer.purge()
                }
                addRiderFaceTimerTask = RegisterFaceCounterTimerTask(this)
                addRiderFaceTimer.schedule(addRiderFaceTimerTask,1000)
            }

            // Same debounce for the admin area: passwordCounter grows with each tap, and only the
            // PasswordCounterTimerTask from the last tap runs.
            rlPasswordButton.setOnClickListener {
                passwordCounter += 1
                passwordButtonTimerTask?.let {
                    it.cancel()
                    passwordButtonTimer.purge()
                }
                passwordButtonTimerTask = PasswordCounterTimerTask(this)
                passwordButtonTimer.schedule(passwordButtonTimerTask,1000)
            }

            // Without permissions, setup waits for onRequestPermissionsResult, which calls
            // basicInitialization when everything is granted.
            if (MyApplication.instance.utils.checkPermission(this)) {
                basicInitialization()
            } else {
                MyApplication.instance.utils.requestPermission(this, 100)
            }

            // Started after textToSpeech exists, because the engine speaks through it. A call to
            // addMessage before this point fails on the lateinit property and is only logged.
            messagesThread = IVOSpeechEngine(textToSpeech)
            messagesThread.start()
        } catch (e: Exception) {
            var message = """[Exception in DetectorActivity:onCreate]  [${e.localizedMessage}]""".trimIndent()
            MyApplication.instance.utils.writeLogFile("DetectorActivity", message)
        }
    }

    /**
     * Re-entrant setup step called from onCreate, the permission result, the vehicle dialog,
     * affiliate selection, getAffiliates and onSettingsSaveClick. Each pass moves one stage
     * forward: with no affiliate ("-1") it fetches affiliates, with no vehicle it asks for one,
     * and otherwise it starts the handshake and the 3-second general timer.
     */
    private fun basicInitialization() {

        try {

            MyApplication.instance.utils.getDeviceID(this)
            // GPSTracker is rebuilt when it is absent or has no location yet; the !! below relies
            // on this branch having assigned it.
            if (gpsTracker?.location == null) {
                gpsTracker = GPSTracker(this)
            }

            // When location is off, the tracker shows its settings alert, but initialization
            // continues.
            gpsTracker!!.apply {
                if (this.isGPSTrackingEnabled) {
                    this.getLocationSummary()
                } else {
                    // Can't get location.
                    // GPS or network is not enabled.
                    // Ask user to enable GPS/network in settings.
                    this.showSettingsAlert()
                }
            }

            // viewModel must exist before handShakeApi or getAffiliates runs, because both observe
            // its LiveData.
            viewModelFactory = DetectorViewModelFactory(ApiHelper(RetrofitBuilder.apiService))
            viewModel = ViewModelProvider(this, viewModelFactory).get(DetectorViewModel::class.java)

            val affID = MyApplication.instance.sharedPrefManager.selectedAffiliate.affiliateID
            if (affID == "-1") {
                getAffiliates(false)
            } else if (MyApplication.instance.sharedPrefManager.vehicle.isEmpty()) {
                vehicleInputDialog()
            } else {
                handShakeApi()
                generalTimerTask()
            }
            // onPause resets isFragmentInitialized, so a later pass through here calls setFragment
            // again.
            if (!isFragmentInitialized) {
                setFragment()
            }
        } catch (e: Exception) {
            var message = """[Exception in DetectorActivity:basicInitialization]  [${e.localizedMessage}]""".trimIndent()
            MyApplication.instance.utils.writeLogFile("DetectorActivity", message)
        }
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent; registerReceiver with a null receiver
     * registers nothing. Keeps the screen on while the battery is charging or full, or while the
     * device is on AC or USB power.
     */
    private fun allowDisAllowScreenSaver() {

        try {

            // The !! assumes the sticky battery intent exists; otherwise the exception is logged
            // and the screen flag stays as it was.
            val batteryStatus: Intent = this.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))!!
            val chargingStatus: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val isCharging: Boolean = chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING || chargingStatus == BatteryManager.BATTERY_STATUS_FULL

            val chargePlug: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            val usbCharge: Boolean = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
            val acCharge: Boolean = chargePlug == BatteryManager.BATTERY_PLUGGED_AC

            // generalTimerTask calls this from an executor thread, so the window flags are changed
            // on the UI thread.
            this.runOnUiThread(Runnable {

                if (isCharging || acCharge || usbCharge) {
                    this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }

            })
        } catch (e: Exception) {
            var message = """[Exception in DetectorActivity:allowDisAllowScreenSaver]  [${e.localizedMessage}]""".trimIndent()
            MyApplication.instance.utils.writeLogFile("DetectorActivity", message)
        }


    }

    /**
     * Placeholders such as {CustName}, {RiderID}, {VehNo} and {DriverName} stay in the text;
     * callers fetch these entries by key and language through selectMessageFromVerbalList.
     */
    private fun addVerbalMessages() {

        // Each entry overwrites any existing message under the same "Key:lang" key.
        try {
            Utils.syncedVerbalMessages["Greeting:en"] = IVOMessageToSpeak("en", "Hello {CustName}, please wait a moment for me to on-board you.")
            Utils.syncedVerbalMessages["CouldNotRecognize:en"] = IVOMessageToSpeak("en", "Processing {CustName}")
            Utils.syncedVerbalMessages["InvalidRiderId:en"] = IVOMessageToSpeak("en", "Hello {CustName}, your rider ID: {RiderID} does not looks good to initiate onboarding process, please call our office.")
            Utils.syncedVerbalMessages["invalidQRC:en"] = IVOMessageToSpeak("en", "Invalid QR Code, please scan another code.")
            Utils.syncedVerbalMessages["AppUpdateDownloaded:en"] = IVOMessageToSpeak("en", "Software update downloaded, please install.")
            Utils.syncedVerbalMessages["DriverGreeting:en"] = IVOMessageToSpeak("en", "I V O Vehicle {VehNo}, Driver {DriverName} is now in service.")
            Utils.syncedVerbalMessages["UnknownRemoveFaceMask:en"] = IVOMessageToSpeak("en", "i, [Unknown], Please remove your mask and show your face to camera.")
            Utils.syncedVerbalMessages["Unknown:en"] = IVOMessageToSpeak("en", "Unknown")
        } catch (e: Exception) {
            var message = """[Exception in DetectorActivity:addVerbalMessages]  [${e.localizedMessage}]""".trimIndent()
            MyApplication.instance.utils.writeLogFile("DetectorActivity", message)
        }
    }

    /**
     * Non-cancelable prompt for the vehicle number. Pressing OK with an empty field shows a
     * snackbar and keeps the dialog open. Otherwise the number is saved, basicInitialization runs
     * again and now reaches the handshake, and the dialog closes.
     */
    private fun vehicleInputDialog() {
        try {
            // Returns early while a vehicle dialog is open, so repeated calls, such as a handshake
            // answering -7 again, do not stack dialogs.
            if (vehicleDialog != null && vehicleDialog!!.isShowing) {
                return
            }
            vehicleDialog = Dialog(this)
            vehicleDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            vehicleDialog!!.setContentView(R.layout.dialog_vehicle)
            vehicleDialog!!.setCancelable(false)
            val btnOk = vehicleDialog!!.findViewById<Button>(R.id.dialog_vehicle_info_btn_ok)
            val vehicleValText = vehicleDialog!!.findViewById<TextView>(R.id.et_Vehicle_Number)
            vehicleDialog!!.show()
            btnOk?.setOnClickListener {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
                imm!!.hideSoftInputFromWindow(btnOk.windowToken, 0)
                if (vehicleValText?.text?.length == 0) {
                    MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),resources.getString(R.string.you_must_enter_vehicle_number),Snackbar.LENGTH_LONG)

                } else {
                    MyApplication.getInstance().sharedPrefManager.saveVehicle(vehicleValText?.text.toString())
                    basicInitialization()
                    vehicleDialog?.dismiss()
                }
            }
        } catch (e: Exception) {
            val message = """[Exception in DetectorActivity:vehicleInputDialog] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", message)
        }
    }

    /**
     * Compares the typed text with the saved setting password, which handShakeApi stores from the
     * server settings. A match opens settingsDialog and closes this prompt; a mismatch keeps it
     * open with a snackbar.
     */
    fun passwordDialog() {
        try {
            if (passwordDialog != null && passwordDialog!!.isShowing) {
                return
            }
            passwordDialog = Dialog(this)
            passwordDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            passwordDialog?.setContentView(R.layout.dialog_password)
            passwordDialog?.setCancelable(false)
            val btnOk = passwordDialog?.findViewById<Button>(R.id.dialog_password_btn_ok)
            val btnDialogPasswordCancel = passwordDialog?.findViewById<Button>(R.id.dialog_password_btn_cancel)
            val passwordEditText = passwordDialog?.findViewById<TextView>(R.id.et_password)
            passwordDialog?.show()
            btnOk?.setOnClickListener {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
                imm!!.hideSoftInputFromWindow(btnOk.windowToken, 0)
                if (passwordEditText != null) {
                    if (passwordEditText.text.length == 0) {
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Please enter password",Snackbar.LENGTH_LONG)
                    } else {
                        if (passwordEditText.text.toString().equals(MyApplication.getInstance().sharedPrefManager.getSettingPassword())) {
                            settingsDialog()
                            passwordDialog?.dismiss()
                        } else {
                            MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Password not matching..",Snackbar.LENGTH_LONG)
                        }

                    }
                }
            }
            btnDialogPasswordCancel?.setOnClickListener {
                passwordDialog?.dismiss()
            }
        } catch (e: Exception) {
            val message =
                """[Exception in DetectorActivity:passwordDialog] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", message)
        }
    }
    /**
     * Settings form. OK validates each field on its own, so valid fields are saved even when
     * another one is rejected, and a rejected field is reset to its saved value. OK does not close
     * the dialog.
     */
    private fun settingsDialog() {
        try {
            if (settingsDialog != null && settingsDialog!!.isShowing) {
                return
            }
            settingsDialog = Dialog(this)
            settingsDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            settingsDialog?.setContentView(R.layout.dialog_settings)
            settingsDialog?.setCancelable(false)
            val btnOk = settingsDialog?.findViewById<Button>(R.id.dialog_setting_btn_ok)
            val btnCancel = settingsDialog?.findViewById<Button>(R.id.dialog_setting_btn_cancel)
            val btnResetAllFaces = settingsDialog?.findViewById<Button>(R.id.dialog_setting_reset_faces)
            val syncFaces = settingsDialog?.findViewById<SwitchMaterial>(R.id.fetch_switch_mode)
            val adminModeCheckbox = settingsDialog?.findViewById<SwitchMaterial>(R.id.admin_switch_mode)
            val vehicleValText = settingsDialog?.findViewById<TextView>(R.id.et_vehicle_val)
            val faceVal = settingsDialog?.findViewById<TextView>(R.id.et_Face_val)
            val headSizeVal = settingsDialog?.findViewById<TextView>(R.id.et_head_size_val)
            val sampleTimeVal = settingsDialog?.findViewById<TextView>(R.id.et_sample_time_val)
            val affiliateText = settingsDialog?.findViewById<TextView>(R.id.tv_affiliate)
            val baseUrlVal = settingsDialog?.findViewById<TextView>(R.id.et_server_url_val)
            val appVersionText = settingsDialog?.findViewById<TextView>(R.id.tv_app_version)
            val deviceIdText = settingsDialog?.findViewById<TextView>(R.id.tv_device_id)

            appVersionText?.text = "Version : 10.43"
            deviceIdText?.text = "Device ID : ${Utils.DEVICE_ID}"

            vehicleValText?.text = MyApplication.getInstance().sharedPrefManager.vehicle
            // With no saved face index, the field shows the model's threshold for the active
            // metric.
            faceVal?.text = with(MyApplication.getInstance().sharedPrefManager.faceIndex) {
                if (isEmpty()) {
                    (if (metricToBeUsed == "cosine") modelInfo.cosineThreshold else modelInfo.l2Threshold).toString()
                } else {
                    this
                }
            }
            headSizeVal?.text = MyApplication.getInstance().sharedPrefManager.headSize
            sampleTimeVal?.text = MyApplication.getInstance().sharedPrefManager.sampleTime
            baseUrlVal?.text = Utils.BASE_URL
            affiliateText?.text = MyApplication.getInstance().sharedPrefManager.selectedAffiliate.affiliateName
            adminModeCheckbox?.isChecked = MyApplication.getInstance().sharedPrefManager.adminMode
            syncFaces?.isChecked = MyApplication.getInstance().utils.enableFaceDataSync
            vehicleValText?.requestFocus()
            settingsDialog?.show()
            // Opens the affiliate list only once getAffiliates has filled it, which happens after
            // a successful handshake.
            affiliateText?.setOnClickListener {
                if (affiliateList.size > 0) {
                    showAffiliateSelectionDialog(true)
                }
            }
            // Switch changes are saved at once, not on OK.
            adminModeCheckbox?.setOnCheckedChangeListener { buttonView, isChecked ->
                MyApplication.getInstance().sharedPrefManager.setAdminMode(buttonView.isChecked)
            }
            // Updates the in-memory flag read by fetchRidersFacesScheduler as well as the saved
            // preference.
            syncFaces?.setOnCheckedChangeListener { it, isChecked ->
                MyApplication.getInstance().utils.enableFaceDataSync = it.isChecked
                MyApplication.getInstance().sharedPrefManager.setEnableFaceDataSync(it.isChecked)
            }
            btnOk?.setOnClickListener {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
                imm!!.hideSoftInputFromWindow(btnOk.windowToken, 0)
                // Any non-empty vehicle number is accepted and saved.
                if (vehicleValText?.text?.length == 0) {
                    MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"You must enter Vehicle Number !!",Snackbar.LENGTH_SHORT)
                } else {
                    MyApplication.getInstance().sharedPrefManager.saveVehicle(vehicleValText?.text.toString())
                    MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Vehicle Number Saved successfully !!",Snackbar.LENGTH_SHORT)
                }

                if (faceVal?.text?.length == 0) {
                    MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"You must enter Face Threshold Value!!",Snackbar.LENGTH_SHORT)
                } else {
                    val input = faceVal?.text.toString()
                    val editedFaceThreshold = input.toFloatOrNull()
                    // The threshold is accepted as a float in 0.51..1.0. "0.6" is saved, while
                    // "0.5", "1.2" or "abc" (for which toFloatOrNull gives null) restore the saved
                    // value. The saved value reaches FACE_CONFIDENCE_LEVEL only when onCreate
                    // reads it again.
                    if (editedFaceThreshold != null && (editedFaceThreshold in 0.51f..1.0f)) {
                        MyApplication.getInstance().sharedPrefManager.saveFaceIndex(editedFaceThreshold.toString())
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Face Threshold Value Saved successfully !!",Snackbar.LENGTH_SHORT)
                    } else {
                        faceVal?.text = MyApplication.getInstance().sharedPrefManager.faceIndex
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Invalid Face Threshold Value!! Value should be between(.50-1.00)",Snackbar.LENGTH_SHORT)
                    }
                }

                if (headSizeVal?.text?.length == 0) {
                    MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"You must enter Face Size Value !!",Snackbar.LENGTH_SHORT)
                } else {
                    val headSize = headSizeVal?.text.toString()
                    val size = headSize.toIntOrNull()
                    // Head size is an integer from 50 to 1000, compared with face-box width.
                    // onFacesDetected parses the saved value for every face, so a new value
                    // applies on the next frame.
                    if (size != null && size in 50..1000) {
                        MyApplication.getInstance().sharedPrefManager.saveHeadSize(size.toString())
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Face Size Saved successfully !!",Snackbar.LENGTH_SHORT)
                    } else {
                       headSizeVal?.text = MyApplication.getInstance().sharedPrefManager.headSize
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Invalid Face Size!! Head Size should be between 50 and 1000.",Snackbar.LENGTH_SHORT)
                    }
                }
                if (sampleTimeVal?.text?.length == 0) {
                    MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"You must enter Sample Time  !!",Snackbar.LENGTH_SHORT)
                } else {
                    val sampleTime = sampleTimeVal?.text.toString().trim()
                       val sampleTimeValue = sampleTime.toIntOrNull()
                    // Sample time is a trimmed integer from 1 to 10, e.g. " 3 " is saved as "3".
                    // onFacesDetected reads it for each face, so it applies at once.
                    if (sampleTimeValue != null && (sampleTimeValue in 1..10)) {
                        MyApplication.getInstance().sharedPrefManager.saveSampleTime(sampleTimeValue.toString())
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Sample Time Value Saved successfully !!",Snackbar.LENGTH_SHORT)
                    } else {
                        sampleTimeVal?.text = MyApplication.getInstance().sharedPrefManager.sampleTime
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Invalid Sample Time Value!! Value should be between 1 and 10.",Snackbar.LENGTH_SHORT)
                    }
                }
                if (baseUrlVal?.text?.length == 0) {
                    MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"You must enter Base Url !!",Snackbar.LENGTH_SHORT)
                } else {
                    val baseUrl = baseUrlVal?.text.toString()
                    if (baseUrl.startsWith("https://")) {
                        MyApplication.getInstance().sharedPrefManager.saveSDHSUrl(baseUrl)
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Base Url Saved successfully !!",Snackbar.LENGTH_SHORT)
                    } else {
                        baseUrlVal?.text = Utils.BASE_URL
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Invalid Base URL!! It should start with https://",Snackbar.LENGTH_SHORT)
                    }
                }
            }
            // Setting the reference to null makes the next settingsDialog call build a fresh
            // dialog.
            btnCancel?.setOnClickListener {
                settingsDialog?.dismiss()
                settingsDialog = null
            }

            // Deletion is posted to the main looper with zero delay, so it runs after this click
            // handler returns; the snackbar therefore appears before the faces are actually
            // removed.
            btnResetAllFaces?.setOnClickListener {

                Handler(Looper.getMainLooper()).postDelayed({
                    MyApplication.getInstance().deleteFacesFromFiles()
                    MyApplication.getInstance().dbManager?.deleteAllRecords()
                    MyApplication.getInstance().deleteFacesFromStorage()
                    MyApplication.getInstance().faceSyncHelper?.stopRunning()
                }, 0)
                MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"All faces removed successfully!",Snackbar.LENGTH_SHORT)

            }
        } catch (e: Exception) {
            val message = """[Exception in DetectorActivity:settingsDialog] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", message)
        }
    }

    /**
     * Alternative save path: it stops at the first empty field with that field's snackbar.
     * Otherwise it saves all five values, appends a trailing slash to the URL when missing, and
     * updates Utils.BASE_URL and FACE_CONFIDENCE_LEVEL in memory before running
     * basicInitialization again.
     */
    private fun onSettingsSaveClick(
        detector: DetectorActivity,
        saveButton: Button,
        etVehicle: TextView?,
        etFaceIndex: TextView?,
        etHeadSize: TextView?,
        etSampleTime: TextView?,
        etSdhsUrl: TextView?, view: View
    ) {
        (detector.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            saveButton.windowToken, 0
        )
        if (etVehicle?.text.toString().isEmpty()) {
            MyApplication.getInstance().utils.snack(
                detector.findViewById(android.R.id.content),
                detector.resources.getString(R.string.you_must_enter_vehicle_number),
                Snackbar.LENGTH_LONG
            )
        } else if (etFaceIndex?.text.toString().isEmpty()) {
            MyApplication.getInstance().utils.snack(
                detector.findViewById(android.R.id.content),
                detector.resources.getString(R.string.you_must_enter_face_index),
                Snackbar.LENGTH_LONG
            )
        } else if (etHeadSize?.text.toString().isEmpty()) {
            MyApplication.getInstance().utils.snack(
                detector.findViewById(android.R.id.content),
                detector.resources.getString(R.string.you_must_enter_head_size),
                Snackbar.LENGTH_LONG
            )
        } else if (etSampleTime?.text.toString().isEmpty()) {
            MyApplication.getInstance().utils.snack(
                detector.findViewById(android.R.id.content),
                detector.resources.getString(R.string.you_must_enter_sample_time),
                Snackbar.LENGTH_LONG
            )
        } else if (etSdhsUrl?.text.toString().isEmpty()) {
            MyApplication.getInstance().utils.snack(
                detector.findViewById(android.R.id.content),
                detector.resources.getString(R.string.dialog_settings_sdhs_url),
                Snackbar.LENGTH_LONG
            )
        } else {
            MyApplication.getInstance().sharedPrefManager.saveFaceIndex(etFaceIndex?.text.toString())
            MyApplication.getInstance().sharedPrefManager.saveHeadSize(etHeadSize?.text.toString())
            MyApplication.getInstance().sharedPrefManager.saveSampleTime(etSampleTime?.text.toString())
            MyApplication.getInstance().sharedPrefManager.saveVehicle(etVehicle?.text.toString())
            var url = etSdhsUrl?.text.toString()
            // A value ending in "api" becomes "api/", so later joins such as BASE_URL + "ws/" keep
            // a slash between the parts.
            url = if (url.endsWith("/")) url else "$url/"
            MyApplication.getInstance().sharedPrefManager.saveSDHSUrl(url)
            Utils.BASE_URL = url

            MyApplication.getInstance().utils.FACE_CONFIDENCE_LEVEL = etFaceIndex?.text.toString().toDouble()

            detector.settingsDialog?.dismiss()

            detector.basicInitialization()

        }
    }

    private fun onSettingsCancelClick(detector: DetectorActivity,  view: View) {
        detector.settingsDialog?.dismiss()
    }

    /**
     * clearAllFaces ends by restarting the activity through triggerRebirth.
     */
    private fun onClearFacesClick(currentContext: DetectorActivity,  view: View) {
        currentContext.clearAllFaces()
    }

    /*This dialog show a list of affiliates*/
    @SuppressLint("SetTextI18n")
    private fun showAffiliateSelectionDialog(showCancel: Boolean) {
        try {

            // An affiliate dialog that is still open is dismissed and replaced by a new one
            // holding one radio button per entry in affiliateList.
            if (switchATSPDialog != null && switchATSPDialog!!.isShowing) {
                switchATSPDialog!!.dismiss()
            }

            val dialogView = (this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.dialog_affiliate, null)

            // Initializing object
            switchATSPDialog = Dialog(this)
            switchATSPDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            switchATSPDialog?.window?.decorView?.setBackgroundResource(android.R.color.transparent)
            switchATSPDialog?.setContentView(dialogView)
            switchATSPDialog?.setCancelable(false)

            // save button
            val btnSave = dialogView.findViewById<TextView>(R.id.btn_save)

            // cancel button
            val btnCancel = dialogView.findViewById<TextView>(R.id.btn_cancel)

            // showCancel is false for the first-time selection from getAffiliates, so Cancel is
            // hidden and a choice must be made.
            if (showCancel) {
                btnCancel.visibility = View.VISIBLE
            } else {
                btnCancel.visibility = View.GONE
            }

            // populate affiliate radio group
            val rgAffiliate = dialogView.findViewById<RadioGroup>(R.id.rg_dfs_fontSelection)

            for (affiliate in affiliateList) {
                val txtName = affiliate.affiliateName

                val btn = RadioButton(applicationContext)
                btn.text = txtName
                btn.setTextColor(Color.BLACK)
                btn.textSize = resources.getDimension(R.dimen._8ssp)
                // the affiliate ID doubles as the radio button ID
                val affiliateId = affiliate.affiliateID
                // RadioButton ids are ints, so affiliateID must parse as an Int; a non-numeric id
                // throws here and the dialog is not shown. Save converts the checked id back with
                // toString, so the lookup matches only ids already in plain decimal form, e.g.
                // "42" but not "042".
                btn.id = affiliateId.toInt()
                rgAffiliate.addView(btn)


            }

            // Ok click handler
            btnSave.setOnClickListener {
               // -1 is the RadioGroup value when nothing is checked.
               if (rgAffiliate.checkedRadioButtonId != -1) {
                   switchATSPDialog?.dismiss()

                   try {
                       val radioButtonID = rgAffiliate.checkedRadioButtonId
                       val affId = radioButtonID.toString()

                       // Saves the matching affiliate and updates Utils.AFF_ID;
                       // basicInitialization then continues to the vehicle or handshake stage.
                       for (affiliate in affiliateList) {
                           if (affiliate.affiliateID == affId) {
                               MyApplication.getInstance().sharedPrefManager.saveAffiliate(affiliate)
                               Utils.AFF_ID = affId
                           }
                       }

                       basicInitialization()

                   } catch (e: Exception) {
                       MyApplication.getInstance().utils.writeLogFile(
                           "DetectorActivity",
                           ("[Exception in " + "DetectorActivity" + ":" + "showSwitchATSPDialog" + ":" +
                                   "btnOk" + "] " + " [" + e.localizedMessage + "]").trimIndent()
                       )
                   }
               } else {
                   // Show alert
                   MyApplication.getInstance().utils.showToast(this@DetectorActivity, "Please select an affiliate", false, "DetectorActivity")
               }
            }

            // Cancel click handler
            btnCancel.setOnClickListener {
                switchATSPDialog?.dismiss()
            }

            switchATSPDialog?.show()

        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile(
                "DetectorActivity",
                ("[Exception in " + "DetectorActivity" + ":" + "showSwitchATSPDialog" + "] " + " [" + e.localizedMessage + "]").trimIndent()
            )
        }
    }

    /*This show Add face dialog*/
    private fun showAddFaceDialog(recognition: FaceRecognition) {
        // Register dialog for a face picked after the add-rider gesture. The face's base64 is
        // computed once when the dialog opens. Add requires the name, rider ID, program ID and
        // that base64, then fills the recognition, runs AddFaceDialogRegisterTask on the main
        // dispatcher, closes the dialog and calls viewModel.register.
        try {
            if (addNewFaceDialog != null && addNewFaceDialog!!.isShowing) {
                addNewFaceDialog!!.dismiss()
            }
            addNewFaceDialog = Dialog(this)
            addNewFaceDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE) //Remove default title

            addNewFaceDialog!!.setContentView(R.layout.register_face_dialog)

            addNewFaceDialog!!.setCancelable(false) //Prevent the dialog from cancelling accidentally

            val ivPhoto = addNewFaceDialog!!.findViewById<ImageView>(R.id.dlg_image)
            val etName = addNewFaceDialog!!.findViewById<EditText>(R.id.et_face_name)
            val etRiderId = addNewFaceDialog!!.findViewById<EditText>(R.id.et_rider_id)
            val etProgId = addNewFaceDialog!!.findViewById<EditText>(R.id.et_prog_id)

            val btnAdd = addNewFaceDialog!!.findViewById<Button>(R.id.btnSave)
            val btnCancel = addNewFaceDialog!!.findViewById<Button>(R.id.btnCancel)

            ivPhoto.setImageBitmap(recognition.straightFaceBitmap)

            val bitmap: Bitmap? = recognition.straightFaceBitmap

            var faceInBase64 = ""

            // A null straightFaceBitmap leaves the base64 empty, and Add then refuses with a
            // toast.
            if (bitmap!= null) {
               faceInBase64 = MyApplication.getInstance().utils.convertBitmapToBase64(bitmap)
            }

            btnAdd.setOnClickListener(View.OnClickListener {

                val name = etName.text.toString()
                val riderId = etRiderId.text.toString()
                val progId = etProgId.text.toString()

                if (name.isEmpty()) {
                    MyApplication.getInstance().utils.showToast(this, "Enter name", false, "DetectorActivity")
                    return@OnClickListener
                }

                if (riderId.isEmpty()) {
                    MyApplication.getInstance().utils.showToast(this, "Enter Rider ID", false, "DetectorActivity")
                    return@OnClickListener
                }

                if (progId.isEmpty()) {
                    MyApplication.getInstance().utils.showToast(this, "Enter Program ID", false, "DetectorActivity")
                    return@OnClickListener
                }

                if (faceInBase64.isEmpty()) {
                    MyApplication.getInstance().utils.showToast(this, "No Base 64 Face detected", false, "DetectorActivity")
                    return@OnClickListener
                }

                recognition.riderName = name
                recognition.riderId = riderId
                recognition.programId = progId
                // The confirmation number is blanked, so keys built from riderId + programId +
                // confirmationNo for this face reduce to riderId + programId.
                recognition.confirmationNo = ""
                recognition.faceBase64 = faceInBase64

                recognitionToUpdate = recognition

                // Launched on the main dispatcher, so the task runs after this click handler
                // returns, and therefore after register below has been called.
                CoroutineScope(Dispatchers.Main).launch {
                    AddFaceDialogRegisterTask(this@DetectorActivity, recognition).run()
                }

                addNewFaceDialog!!.dismiss()

                viewModel.register(recognition)
            })

            btnCancel.setOnClickListener {
                addNewFaceDialog!!.dismiss()
            }

            addNewFaceDialog!!.show()

        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", "Exception in " + "DetectorActivity" + ":showAddFaceDialog: " + e.localizedMessage)
        }
    }

    /*This is event handler for Class DetectorActivity and called when activity is paused.*/
    override fun onPause() {

        // Clearing isFragmentInitialized makes the next basicInitialization call setFragment
        // again. Each pending TimerTask is cancelled and purge drops cancelled tasks from its
        // timer's queue; the timers stay usable for tasks scheduled after resume.
        try {

            isFragmentInitialized = false

            if (qrcSquareTimerTask != null) {
                qrcSquareTimerTask!!.cancel()
                qrcSquareTimer.purge()
            }

            if (addRiderFaceTimerTask != null) {
                addRiderFaceTimerTask!!.cancel()
                addRiderFaceTimer.purge()
            }

            if (passwordButtonTimerTask != null) {
                passwordButtonTimerTask!!.cancel()
                passwordButtonTimer.purge()
            }

            if (allowPushMessageTimerTask != null) {
                allowPushMessageTimerTask!!.cancel()
                allowPushMessageTimer.purge()
            }

        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile(
                "DetectorActivity",
                ("[Exception in " + "DetectorActivity" + ":" + "onPause" + "]" + " [" + e.localizedMessage + "]").trimIndent()
            )
        }

        super.onPause()

    }

    /* The timers' threads end with the activity; onPause only cancels their tasks. */
    override fun onDestroy() {
        // Timer.cancel ends each timer thread; any schedule call on these timers afterwards throws
        // IllegalStateException.
        qrcSquareTimer.cancel()
        addRiderFaceTimer.cancel()
        passwordButtonTimer.cancel()
        allowPushMessageTimer.cancel()
        super.onDestroy()
    }

    /**
     * When face sync is on and a vehicle is set, a new single-thread executor runs
     * FetchRiderFacesSchedulerTask after 100 ms and then every TripListRefreshTime minutes; each
     * call creates another executor. When sync is off, faces count as pulled, so
     * isReadyForNextImage can let frames through.
     */
    private fun fetchRidersFacesScheduler() {
        val isFaceDataSyncEnabled: Boolean = MyApplication.instance.utils.enableFaceDataSync

        if(isFaceDataSyncEnabled) {
            try {
                if (MyApplication.instance.sharedPrefManager.vehicle.length > 0) {
                    val scheduler = Executors.newSingleThreadScheduledExecutor()
                    // The period is TripListRefreshTime * 60 * 1000 ms, e.g. 5 minutes gives
                    // 300000 ms. The period is fixed at scheduling, so later changes to
                    // TripListRefreshTime affect only executors created afterwards. A period of 0
                    // makes scheduleAtFixedRate throw IllegalArgumentException, which is logged.
                    scheduler.scheduleAtFixedRate(
                        {
                            // The task runs on the executor thread, so the fetch task is moved
                            // onto the main dispatcher.
                            CoroutineScope(Dispatchers.Main).launch {
                                FetchRiderFacesSchedulerTask(this@DetectorActivity).run()
                            }
                        },
                        100, MyApplication.instance.utils.TripListRefreshTime * 60 * 1000,
                        TimeUnit.MILLISECONDS
                    )
                }
            }catch (e: Exception) {
                MyApplication.instance.utils.writeLogFile("DetectorActivity","[Exception in DetectorActivity:fetchRidersFacesScheduler]  [${e.localizedMessage}]".trimIndent())
            }
        } else {
            isRefreshFacesInProgress = false
            facesPulledFromBackOffice = true
        }
    }

    /**
     * Starts a fixed-rate executor: first run after 2 s, then every reportingTimer seconds (30
     * gives 30000 ms). Each run prunes tracking ids, clears isOnBoardingInProcess so a stalled
     * flag is released each period, and runs IvoStatusUpdateTask on the main dispatcher. Every
     * successful handshake calls this, and so does every DropNear message with 10, each call
     * adding another executor.
     */
    fun ivoStatusUpdateScheduler(reportingTimer : Long) {
        try {
            if (MyApplication.instance.sharedPrefManager.vehicle.length > 0) {
                val scheduler = Executors.newSingleThreadScheduledExecutor()
                scheduler.scheduleAtFixedRate(
                    {
                        clearOldTrackingIds()
                        isOnBoardingInProcess = false
                        CoroutineScope(Dispatchers.Main).launch {
                            IvoStatusUpdateTask(this@DetectorActivity).run()
                        }
                    },
                    2000, 1000 * reportingTimer,
                    TimeUnit.MILLISECONDS
                )
            }
        }catch (e: Exception) {
            MyApplication.instance.utils.writeLogFile("DetectorActivity","[Exception in DetectorActivity:ivoStatusUpdateScheduler]  [${e.localizedMessage}]".trimIndent())
        }
    }

    /**
     * Called with the chosen preview size and rotation. Loads the mask classifier and the object
     * detector, restarting the activity through triggerRebirth if either fails. Then sizes every
     * working bitmap and builds the preview-to-cropped and preview-to-portrait matrices. Example:
     * 1280x720 at a sensorOrientation of 90 gives oriented 720x1280, cropped 360x640, and
     * portraitBmp and QRCBmp of 720x1280.
     */
    override fun onPreviewSizeChosen(size: Size, rotation: Int) {
        try {
            val textSizePx =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP, resources.displayMetrics
                )
            borderedText = BorderedText(textSizePx)
            borderedText!!.setTypeface(Typeface.MONOSPACE)

            try {
                videoMaskDetectorClassifier =
                    TFFaceMaskDetectionModel.create(
                        assets,
                        FACE_CLASSIFIER_MODEL_PATH, FACE_CLASSIFIER_LABEL_FILE,
                        FACE_CLASSIFIER_INPUT_SIZE
                    )
                // Object Detection Model
                objectDetector = TFLiteObjectDetectionAPIModel.create(
                    this,
                    OBJECT_DETECTOR_MODEL_PATH,
                    OBJECT_DETECTOR_LABEL_FILE,
                    OBJECT_DETECTOR_INPUT_SIZE,
                    true
                )
            } catch (e: Exception) {
                MyApplication.instance.utils.writeLogFile("DetectorActivity","Classifier could not be initialized")
                triggerRebirth()
            }
            previewWidth = size.width
            previewHeight = size.height
            // Can be negative: rotation 0 with a screen orientation of 90 gives -90, which matches
            // neither 90 nor 270, so no swap happens. The matrices use the absolute value.
            sensorOrientation = rotation - screenOrientation
            val orientedWidth : Int
            val orientedHeight : Int
            if (sensorOrientation == 90 || sensorOrientation == 270) {
                orientedWidth = previewHeight
                orientedHeight = previewWidth
            } else {
                orientedWidth = previewWidth
                orientedHeight = previewHeight
            }
            // Face and object detection work on half the oriented size; integer truncation drops a
            // trailing odd pixel, e.g. 721 becomes 360.
            val croppedWidth = (orientedWidth / 2.0).toInt()
            val croppedHeight = (orientedHeight / 2.0).toInt()
            rgbFrameBitmap =
                Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888)
            croppedBitmap = Bitmap.createBitmap(croppedWidth, croppedHeight, Bitmap.Config.ARGB_8888)
            portraitBmp = Bitmap.createBitmap(orientedWidth, orientedHeight, Bitmap.Config.ARGB_8888)
            QRCBmp = Bitmap.createBitmap(orientedWidth, orientedHeight, Bitmap.Config.ARGB_8888)
            faceBitmap = Bitmap.createBitmap(
                FACE_CLASSIFIER_INPUT_SIZE, FACE_CLASSIFIER_INPUT_SIZE, Bitmap.Config.ARGB_8888
            )
            objectBitmap =
                Bitmap.createBitmap(
                    OBJECT_DETECTOR_INPUT_SIZE, OBJECT_DETECTOR_INPUT_SIZE, Bitmap.Config.ARGB_8888
                )
            invertedCroppedMatrix = Matrix()
            croppedMatrix = ImageUtils.getTransformationMatrix(
                previewWidth,
                previewHeight,
                croppedWidth,
                croppedHeight,
                Math.abs(sensorOrientation!!),
                false
            )
            // invert fills invertedCroppedMatrix only when croppedMatrix is invertible;
            // onFacesDetected uses the result to take face boxes back to preview coordinates.
            if (croppedMatrix != null) {
                croppedMatrix!!.invert(invertedCroppedMatrix)
            }
            invertedPortraitMatrix = Matrix()
            portraitMatrix = ImageUtils.getTransformationMatrix(
                previewWidth,
                previewHeight,
                orientedWidth,
                orientedHeight,
                Math.abs(sensorOrientation!!),
                false
            )
            if (portraitMatrix != null) {
                portraitMatrix!!.invert(invertedPortraitMatrix)
            }
            // The overlay is told each source size so it can scale its graphics: QR graphics are
            // in portrait coordinates, face graphics in cropped coordinates.
            graphicOverlay!!.setQRCImageSourceInfo(orientedWidth, orientedHeight, false)
            graphicOverlay!!.setFaceImageSourceInfo(croppedWidth, croppedHeight, false)
            container = findViewById<FrameLayout>(R.id.container)
        } catch (e: Exception) {
            MyApplication.instance.utils.writeLogFile("DetectorActivity","[Exception in DetectorActivity:onPreviewSizeChosen] [${e.localizedMessage}]".trimIndent())
        }
    }
    /**
     * Mirrors around the bitmap centre: a scale of -1 about width/2 maps x to width - x, so x = 10
     * in a 100-pixel-wide image lands at 90. Returns a new bitmap and leaves source untouched.
     */
    private fun createFlippedBitmap(
        source: Bitmap,
        xFlip: Boolean,
        yFlip: Boolean
    ): Bitmap {
        val matrix = Matrix()
        matrix.postScale(
            if (xFlip) -1f else 1f,
            if (yFlip) -1f else 1f,
            source.getWidth() / 2f,
            source.getHeight() / 2f
        )
        return Bitmap.createBitmap(
            source, 0, 0, source.getWidth(), source.getHeight(), matrix, true
        )
    }

    /**
     * Returns true only when faces have been loaded (or loading failed or is disabled), none of
     * the settings, vehicle, add-face or affiliate dialogs is showing, and tvStatus is hidden
     * because no activation is pending.
     */
    fun isReadyForNextImage() : Boolean {
        if (facesPulledFromBackOffice) {
            if (settingsDialog != null) {
                if (settingsDialog!!.isShowing) {
                    return false
                }
            }
            if (vehicleDialog != null) {
                if (vehicleDialog!!.isShowing) {
                    return false
                }
            }
            if (addNewFaceDialog != null) {
                if (addNewFaceDialog!!.isShowing) {
                    return false
                }
            }
            if (switchATSPDialog != null) {
                if (switchATSPDialog!!.isShowing) {
                    return false
                }
            }
            if(tvStatus.visibility == View.GONE) {
                return true
            }
        }
        return false
    }

    /**
     * Applies a 4x5 ColorMatrix: red, green and blue are each multiplied by contrast and shifted
     * by brightness, and alpha is unchanged. Results are clamped to 0..255, so with contrast 1 and
     * brightness 15 a pixel (100, 200, 250) becomes (115, 215, 255).
     */
    private fun changeBitmapContrastBrightness(
        bmp: Bitmap,
        contrast: Float,
        brightness: Float
    ): Bitmap {
        val cmx = ColorMatrix(
            floatArrayOf(
                contrast, 0f, 0f, 0f, brightness, 0f,
                contrast, 0f, 0f, brightness, 0f, 0f,
                contrast, 0f, brightness, 0f, 0f, 0f, 1f, 0f
            )
        )
        val ret: Bitmap = Bitmap.createBitmap(bmp.width, bmp.height, bmp.config)
        val canvas = Canvas(ret)
        val paint = Paint()
        paint.colorFilter = ColorMatrixColorFilter(cmx)
        canvas.drawBitmap(bmp, 0f, 0f, paint)
        return ret
    }

    /**
     * Averages R, G and B over every pixelSpacing-th pixel in row-major order; the result lies in
     * 0..255. A 720x1280 bitmap with a spacing of 100 samples 9216 pixels.
     */
    private fun calculateBrightnessEstimate(
        bitmap: Bitmap,
        pixelSpacing: Int
    ): Int {
        var R = 0
        var G = 0
        var B = 0
        val height: Int = bitmap.getHeight()
        val width: Int = bitmap.getWidth()
        var n = 0
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        var i = 0
        while (i < pixels.size) {
            val color = pixels[i]
            R += Color.red(color)
            G += Color.green(color)
            B += Color.blue(color)
            n++
            i += pixelSpacing
        }
        return (R + B + G) / (n * 3)
    }
    /**
     * Per-frame pipeline: copies RGB data into rgbFrameBitmap, mirrors it, draws it into
     * croppedBitmap and portraitBmp through their matrices, starts object detection if none is
     * running, and hands croppedBitmap to ML Kit face detection. On an exception it clears
     * objectDetectionInProcess and still calls readyForNextImage, as the face-detection paths do,
     * so frames keep coming.
     */
    override fun processImage(yuvBytes : Array<ByteArray>) {
        try {
            Log.d("processFrames", "It's next frame")
            rgbFrameBitmap?.setPixels(
                getRgbBytes(),
                0,
                previewWidth,
                0,
                0,
                previewWidth,
                previewHeight
            )
            // Mirror the frame depending on the sensor orientation
            if (rgbFrameBitmap != null) {
                // Mirrors horizontally for 0 or 180 and vertically for 90 or 270. The vertical
                // flip happens before the 90-degree rotation in the matrices, so it shows up as a
                // horizontal mirror in the oriented image.
                rgbFrameBitmap = createFlippedBitmap(
                    rgbFrameBitmap!!,
                    sensorOrientation == 0 || sensorOrientation == 180,
                    sensorOrientation == 90 || sensorOrientation == 270
                )
            }
            val canvas = Canvas(croppedBitmap!!)
            canvas.drawBitmap(rgbFrameBitmap!!, croppedMatrix!!, null)
            val portraitCanvas = Canvas(portraitBmp)
            portraitCanvas.drawBitmap(rgbFrameBitmap!!, portraitMatrix!!, null)
            // Object detection runs one at a time: the flag is set before the coroutine launches
            // on the IO dispatcher, and later frames skip this block until the flag is cleared.
            if (!objectDetectionInProcess) {
                objectDetectionInProcess = true
                CoroutineScope(Dispatchers.IO).launch {
                    Log.d("processFrames", "Object Detection START")
                    supervisorScope {
                        ProcessImageTask(this@DetectorActivity).run()
                    }
                    Log.d("processFrames", "Object Detection STOPPED")
                }
            }
            Log.d("processFrames", "Face Detection STARTED")
            // Rotation is 0 because croppedMatrix has already turned the frame upright.
            val image = InputImage.fromBitmap(croppedBitmap!!, 0)
            scanFaces(image)
        } catch (e: Exception) {
            objectDetectionInProcess = false
            readyForNextImage()
            MyApplication.instance.utils.writeLogFile("DetectorActivity","[Exception in DetectorActivity:processImage] [${e.localizedMessage}]".trimIndent())
        }
    }

    /**
     * Cuts a centred square from croppedBitmap, scales it to 300x300 and runs the object detector.
     * A 360x640 portrait crop gives a 360x360 square starting at y = 140. Results above 0.35
     * confidence titled book, laptop or cell phone show the QR border.
     */
    fun detectObjects() {
        try {
            if (sensorOrientation == 90 || sensorOrientation == 270) {
                objectBitmap = Bitmap.createBitmap(croppedBitmap!!, 0, (croppedBitmap!!.height - croppedBitmap!!.width) / 2, croppedBitmap!!.width, croppedBitmap!!.width)
            } else {
                objectBitmap = Bitmap.createBitmap(croppedBitmap!!, (croppedBitmap!!.width - croppedBitmap!!.height) / 2, 0, croppedBitmap!!.height, croppedBitmap!!.height);
            }

            objectBitmap = Bitmap.createScaledBitmap(objectBitmap, OBJECT_DETECTOR_INPUT_SIZE, OBJECT_DETECTOR_INPUT_SIZE, true)


            val results: List<MyObjectDetector.Recognition> = objectDetector.recognizeImage(objectBitmap)
            for (result in results) {
                val location: RectF = result.location ?: continue

                val confidence = result.confidence

                if (confidence!!.toDouble() > 0.35) {
                    val w = location.width()
                    val h = location.height()
                    val n = result.title
                    val cf = String.format("%.2f", result.confidence)
                    Log.d("ObjectDetection", "w:$w - h:$h - n:$n - cf:$cf ")

                    try {
                        if (result.title == "book" || result.title == "laptop" || result.title == "cell phone" ) {

                            // This runs on the object-detection coroutine's IO thread, so the view
                            // change goes through the main dispatcher.
                            CoroutineScope(Dispatchers.Main).launch {
                                qrcBorder.visibility = View.VISIBLE
                            }

                            // Cancelling the previous hide task restarts the five-second window,
                            // so the border stays visible while such objects keep being detected.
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

    /**
     * The first attempt scans portraitBmp unchanged; later attempts scan QRCBmp. QRCBmp is rebuilt
     * from portraitBmp only while qrcIsSecondTry is set, with brightness shifted so the sampled
     * average moves toward 40: an estimate of 120 gives an offset of -80. The isQRCDecoding check
     * drops calls while a scan is running.
     */
    fun qrcProcessing() {

        try {
            if(!isQRCDecoding) {
                isQRCDecoding = true
                val inputImage: InputImage = if (qrcIsFirstTry) {
                    InputImage.fromBitmap(portraitBmp, 0)
                } else {
                    val brightnessEstimate: Int = calculateBrightnessEstimate(portraitBmp, 100)
                    if (qrcIsSecondTry) {
                        qrcIsSecondTry = false
                        QRCBmp = changeBitmapContrastBrightness(
                            portraitBmp,
                            1f,
                            40f - brightnessEstimate // shift brightness toward 40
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

    /**
     * Sends the cropped frame to the video face detector. An empty result counts toward three
     * consecutive empty frames, after which face presence, currentTrackingID, the miss timestamps
     * and the face graphics are reset. A non-empty result resets the count and goes to
     * onFacesDetected, which requests the next frame itself.
     */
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
                                faceAvailable = false
                                noFace = 0
                                currentTrackingID = -1
                                unRecognizeTimeList.clear()
                                graphicOverlay!!.clearFaceGraphics()
                                Log.d("NoFace", "No Faces")
                                MyApplication.getInstance().utils.writeLogFile("NoFaces", "scanFaces:NoFaces")

                            }
                            // Empty frames request the next frame here, because onFacesDetected is
                            // not called for them.
                            graphicOverlay!!.postInvalidate()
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
     * When insertSpaces is true, puts a space between characters and drops the trailing one: "123"
     * becomes "1 2 3", and an empty string stays empty. With insertSpaces false the text is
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

    /**
     * Creates a scanner for all barcode formats on each call and processes the image
     * asynchronously. Each barcode's raw value is read as JSON with optional keys R, P, C, RN, ED
     * and L. A valid rider is greeted and sent to onBoardingAPI with the raw JSON, and the overlay
     * graphics are replaced at the end.
     */
    private fun scanQRC(inputImage: InputImage) {
        try {

            val options = BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                .build()

            val scanner = BarcodeScanning.getClient(options)

            val graphics = ArrayList<GraphicOverlay.Graphic>()
            scanner.process(inputImage)
                .addOnSuccessListener { barcodes ->

                    if (qrcIsFirstTry) {
                        // After the first result, the retry flag is true only when that scan found
                        // nothing, so at most one brightness-adjusted retry follows.
                        qrcIsFirstTry = false
                        qrcIsSecondTry = barcodes.size == 0
                    } else if (qrcIsSecondTry)
                        qrcIsSecondTry = false

                    for (barcode in barcodes) {

                        Log.d("scanQRC", "Scanned QRC: ${barcode.displayValue}")

                        val qrcJsonDataStr: String? = barcode.rawValue
                        if (qrcJsonDataStr != null && !qrcJsonDataStr.isBlank()) {
                            try {
                                val qrJsonData = JSONObject(qrcJsonDataStr)

                                val riderId = if (qrJsonData.has("R")) qrJsonData.getString("R") else ""
                                val programId = if (qrJsonData.has("P")) qrJsonData.getString("P") else ""
                                val confirmationNo = if (qrJsonData.has("C")) qrJsonData.getString("C") else ""
                                // A missing RN yields "Rider " plus the id, e.g. "Rider 123"; a
                                // missing L falls back to the app language.
                                val riderName = if(qrJsonData.has("RN")) qrJsonData.getString("RN") else "Rider $riderId"
                                val excludeDates = if(qrJsonData.has("ED")) qrJsonData.getString("ED") else ""
                                val locale = if(qrJsonData.has("L")) qrJsonData.getString("L") else MyApplication.getInstance().utils.appLanguage
                                val qrcRider = FaceRecognition(riderId, riderName, "", 1.0f, RectF())
                                // Rider ids of two characters or fewer, e.g. "12", count as
                                // invalid: the barcode is still drawn, the invalid-rider message
                                // is queued, and the loop moves on.
                                if (riderId.length > 2) {
                                    qrcRider.programId = programId
                                    qrcRider.confirmationNo = confirmationNo
                                    graphics.add(BarcodeGraphic(graphicOverlay, barcode, qrcRider))
                                } else {
                                    graphics.add(BarcodeGraphic(graphicOverlay, barcode, qrcRider))
                                    invalidQRCMessage(riderId, true)
                                    continue
                                }

                                // Riders are keyed by riderId, programId and confirmationNo joined with
                                // no separator, which is the same key used when storing below.
                                var recognizedRider = recognizedRiders[riderId + programId + confirmationNo]

                                // A first sighting creates the rider with a key made of the
                                // current millis and the rider id, and currentDateTime(0) as its
                                // recognition time.
                                if (recognizedRider == null) {
                                    val id =
                                        "${System.currentTimeMillis()}${riderId}"
                                    recognizedRider = RecognizedRider(
                                        id,
                                        confirmationNo,
                                        qrcRider,
                                        MyApplication.getInstance().utils.currentDateTime(0),
                                        false,
                                        false
                                    )
                                    recognizedRiders[qrcRider.riderId + qrcRider.programId + qrcRider.confirmationNo] = recognizedRider
                                }
                                // Outside admin mode a rider is onboarded once per
                                // RecognizedRider, and not while getTimeDiffFromNow of its
                                // recognitionTime is negative. After an unsuccessful attempt,
                                // onBoardingAPI replaces the rider with one whose recognitionTime
                                // is currentDateTime(IVORetryKnownRiderAOBTimer). Admin mode skips
                                // both checks, so every scan of the code sends a request.
                                if (!MyApplication.getInstance().sharedPrefManager.adminMode) {
                                    if (recognizedRider.onBoardingRequestSent) {
                                        continue
                                    }
                                    val secsFromJoining =
                                        MyApplication.getInstance().utils.getTimeDiffFromNow(
                                        recognizedRider.recognitionTime,
                                        true
                                    )
                                    if (secsFromJoining < 0) continue
                                }
                                recognizedRiders[riderId + programId + confirmationNo] = recognizedRider

                                // Sends the whole QR JSON; the confirmation number and program id
                                // stay empty here, and riderKey identifies the rider in the
                                // response.
                                onBoardingAPI(
                                    "",
                                    qrcJsonDataStr,
                                    "",
                                    riderId,
                                    "",
                                    recognizedRider.riderKey,
                                    "",
                                    ""
                                )

                                recognizedRider.onBoardingRequestSent = true

                                val message: String = MyApplication.getInstance().utils.selectMessageFromVerbalList("Greeting", locale, riderName, qrcRider)

                                // The message id joins the spaced rider id with the program id and
                                // confirmation number: "123", "P1" and "C9" give "1 2 3P1C9".
                                val uniqueId = createSpacesInString(riderId, true).trim() + programId + confirmationNo
                                addMessage(uniqueId, message, MyApplication.getInstance().utils.appLanguage)
                            } catch (ex: Exception) {
                                graphics.add(BarcodeGraphic(graphicOverlay, barcode, null))
                                invalidQRCMessage("", false)
                            }
                        }
                    }
                    // Cleared before the retry, so the retried qrcProcessing call is not dropped
                    // by its own guard.
                    isQRCDecoding = false
                    if (qrcIsSecondTry) {
                        // Retry with a brightness-adjusted bitmap
                        CoroutineScope(Dispatchers.Default).launch {
                            qrcProcessing()
                        }
                    }

                    // Graphics from this scan replace the previous ones, so an empty result clears
                    // old QR boxes.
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

    /**
     * Speaks InvalidRiderId or invalidQRC once, then keeps later calls silent until a one-shot
     * executor resets isSameQRC after IVOReAttemptQRCScanTimer seconds; 10 gives 10000 ms.
     */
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
                }, MyApplication.getInstance().utils.IVOReAttemptQRCScanTimer * 1000, TimeUnit.MILLISECONDS)
            }
        } catch (e: Exception) {
            val message = "[Exception in DetectorActivity:invalidQRCMessage]  [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", message)
        }
    }

    /**
     * Portrait devices ask for 1280x720; in any other orientation the screen size from
     * getScreenWidthHeight is used.
     */
    override fun getDesiredPreviewFrameSize(): Size {
        return if (MyApplication.getInstance().utils.getDeviceOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
            DESIRED_PREVIEW_SIZE
        } else {
            MyApplication.getInstance().utils.getScreenWidthHeight(this)
        }
    }

    /**
     * When activation is required, shows the status text with the device id, which makes
     * isReadyForNextImage return false, and queues the message for speech. Otherwise it hides the
     * text so frame processing can resume.
     */
    private fun updateActivationStatus(statusMessage : String) {
        try {
            tvStatus.text = statusMessage + "\nIMEI: " + Utils.DEVICE_ID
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

    /**
     * Does nothing while isIvoAppUpdating is set. If the update was already downloaded, announces
     * it; otherwise starts a DownloadFile task, but only for links ending in ".apk". An exception
     * clears isIvoAppUpdating.
     */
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

    /**
     * Registers the device with the server. The observer shows progress on LOADING, applies the
     * server settings on SUCCESS and launches HandShakeRetryTask on ERROR. Any exception while
     * building the request, such as a missing gpsTracker, schedules another attempt five seconds
     * later.
     */
    fun handShakeApi() {
        try {
            val handShakeRequest = HandShakeRequest(
                Utils.AFF_ID,
                "10.43",
                gpsTracker?.getLatitude1().toString(),
                gpsTracker!!.getAddressLine(),
                gpsTracker!!.getLongitude1().toString(),
                "",
                Utils.DEVICE_ID,
                MyApplication.getInstance().utils.getDeviceName(),
                MyApplication.getInstance().FcmTokenId,
                MyApplication.getInstance().sharedPrefManager.vehicle
            )
            MyApplication.getInstance().utils.writeLogFile("HandShakeAPI", handShakeRequest.toString())
            viewModel.handShakeAPI(handShakeRequest).observe(this) { listResource ->
                if (listResource != null) {
                    when (listResource.status) {
                        Status.SUCCESS -> {
                            progressBar.visibility = View.GONE
                            val handShakeResponse = listResource.data
                            if (handShakeResponse != null) {
                                if (handShakeResponse.language.isNotEmpty()) {
                                    MyApplication.getInstance().utils.appLanguage = handShakeResponse.language
                                }
                                MyApplication.getInstance().utils.isActivationRequired = handShakeResponse.isActivationRequired
                                MyApplication.getInstance().utils.driverName = handShakeResponse.driverName
                                updateActivationStatus(handShakeResponse.responseMessage)
                                // Code -7 shows the server message and reopens the vehicle prompt,
                                // whose OK runs basicInitialization and so calls this method
                                // again.
                                if (handShakeResponse.responseCode == -7) {
                                    Toasty.error(this, handShakeResponse.responseMessage, Toasty.LENGTH_LONG, true).show()
                                    vehicleInputDialog()
                                } else if (!MyApplication.getInstance().utils.isActivationRequired && handShakeResponse.responseCode != -7) {
                                    // The socket address uses BASE_URL as it stands before the
                                    // override further down; this activity receives the socket
                                    // callbacks.
                                    WebSocketManager.init(Utils.BASE_URL + "ws/" + Utils.DEVICE_ID, this)
                                    WebSocketManager.connect()
                                    MyApplication.getInstance().utils.sdLogsPassword = handShakeResponse.settings.sDLogsPassword
                                    MyApplication.getInstance().utils.IVOPassword = handShakeResponse.settings.iVOPassword
                                    MyApplication.getInstance().utils.IVO_FCM_KEY = handShakeResponse.settings.iVOFCMKEY
                                    MyApplication.getInstance().utils.IVOModeOfOperation = handShakeResponse.settings.iVOModeOfOperation
                                    MyApplication.getInstance().utils.FACE_CONFIDENCE_LEVEL = handShakeResponse.settings.faceConfidenceLevel.toDouble()
                                    // Face sync stays on only when the local switch is on and the
                                    // server flag is not "true". String.toBoolean accepts "true"
                                    // in any case and treats anything else as false.
                                    MyApplication.getInstance().utils.enableFaceDataSync = MyApplication.getInstance().sharedPrefManager.enableFaceDataSync && !handShakeResponse.settings.iVODisableFaceDataSync.toBoolean()

                                    // A locally saved URL wins; otherwise the server URL is used,
                                    // with a trailing slash added when missing.
                                    if (MyApplication.getInstance().sharedPrefManager.sDHSUrl == "") {
                                        Utils.BASE_URL = if (handShakeResponse.settings.sDHSAPIURL.endsWith("/")) {
                                            handShakeResponse.settings.sDHSAPIURL
                                        } else {
                                            handShakeResponse.settings.sDHSAPIURL + "/"
                                        }
                                    } else {
                                        Utils.BASE_URL = MyApplication.getInstance().sharedPrefManager.sDHSUrl
                                    }

                                    // Server timers: trip refresh in minutes (see
                                    // fetchRidersFacesScheduler); status updates and QR
                                    // re-attempts in seconds, multiplied by 1000 where they are
                                    // used. The unknown-face removal and known-rider retry values
                                    // are passed to currentDateTime.
                                    MyApplication.getInstance().utils.TripListRefreshTime = handShakeResponse.settings.iVOTripListRefreshTimeInMins.toLong()
                                    MyApplication.getInstance().utils.IVOAppStatusUpdateTimer = handShakeResponse.settings.iVOAppStatusUpdateTimer.toLong()
                                    MyApplication.getInstance().utils.IVOReAttemptQRCScanTimer = handShakeResponse.settings.iVOReAttemptQRCScanTimer.toLong()
                                    MyApplication.getInstance().utils.IVORemoveUnknownFaceTimer = handShakeResponse.settings.iVORemoveUnknownFaceTimer.toInt()
                                    MyApplication.getInstance().utils.IVORetryKnownRiderAOBTimer = handShakeResponse.settings.iVORetryKnownRiderAOBTimer.toInt()
                                    MyApplication.getInstance().utils.SpokenMessageToRemove = MyApplication.getInstance().utils.IVORemoveUnknownFaceTimer

                                    MyApplication.getInstance().sharedPrefManager.saveSettingPassword(handShakeResponse.settings.iVOPassword)
                                    MyApplication.getInstance().sharedPrefManager.saveIvoOperationMode(MyApplication.getInstance().utils.IVOModeOfOperation.toInt())
                                    // Marks the next vehicle-based fetch as the first refresh; a
                                    // successful fetch sets it back to false.
                                    Utils.appRefreshFirstTime = true
                                    // Each successful handshake starts face fetching, refreshes
                                    // the affiliate list without prompting, and adds a
                                    // status-update executor.
                                    fetchRidersFacesScheduler()
                                    getAffiliates(true)
                                    ivoStatusUpdateScheduler(MyApplication.getInstance().utils.IVOAppStatusUpdateTimer)
                                    // Stores every server message with a non-blank id and appID
                                    // "IVO" under "msgID:lang". Both when branches do the same, so
                                    // known keys are overwritten and new ones added.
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
                                    // Launches the download task on the IO dispatcher when the
                                    // server reports a newer version with a link.
                                    if (handShakeResponse.newVersionAvailable) {
                                        if (handShakeResponse.iVOAppDownloadLink.isNotEmpty()) {
                                            CoroutineScope(Dispatchers.IO).launch {
                                                HandShakeDownloadTask(this@DetectorActivity, handShakeResponse).run()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        Status.ERROR -> {
                            // HandShakeRetryTask runs in lifecycleScope, so it is cancelled if the
                            // activity is destroyed.
                            lifecycleScope.launch {
                                HandShakeRetryTask(this@DetectorActivity).run()
                            }
                            progressBar.visibility = View.GONE
                            MyApplication.getInstance().utils.writeLogFile("HandShakeAPI", listResource.message.toString())
                            Toasty.error(this, "Error in HandShakeAPI :" + listResource.message, Toasty.LENGTH_LONG, true).show()
                        }

                        Status.LOADING -> {
                            progressBar.visibility = View.VISIBLE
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

    //region API requests
    private fun getAffiliates(justListRequired : Boolean) {
        // Loads the affiliate list. With justListRequired true (after the handshake) it only
        // refreshes affiliateList. With false (no affiliate chosen yet) it shows the selection
        // dialog without Cancel when there is more than one affiliate, or saves a single affiliate
        // and re-runs basicInitialization. An empty familyList leaves the list empty and changes
        // nothing else.
        try {
            MyApplication.getInstance().utils.writeLogFile(
                "AffiliatesAPI",
                "Request : " + Utils.AFF_ID
            )
            viewModel.fetchAffiliates(Utils.AFF_ID).observe(this) { resource: Resource<*>? ->
                if (resource != null) {
                    when (resource.status) {
                        Status.SUCCESS -> {
                            progressBar.visibility = View.GONE
                            val response = resource.data as AffiliatesResponse?
                            if (response != null) {
                                affiliateList.clear()
                                if (response.familyList.isNotEmpty()) {
                                    for (i in 0 until response.familyList.size) {
                                        val affiliate = Affiliate()
                                        affiliate.affiliateName =
                                            response.familyList[i].affiliateName
                                        // The numeric id is stored as text;
                                        // showAffiliateSelectionDialog converts it back to an Int
                                        // for the radio button ids.
                                        affiliate.affiliateID =
                                            response.familyList[i].iAffiliateID.toString()
                                        affiliate.familyOwner =
                                            response.familyList[i].isFamilyOwner
                                        affiliate.familyOwnerID =
                                            response.familyList[i].iFamilyOwnerID.toString()

                                        affiliateList.add(affiliate)
                                    }
                                    if (!justListRequired) {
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
            MyApplication.getInstance().utils.writeLogFile(
                "AffiliatesAPI", ("[Exception in DetectorActivity:getAffiliates] [" +
                    e.localizedMessage + "]").trimIndent()
            )
        }
    }

    /**
     * Reports the device as "ONLINE" together with its location. A successful response updates
     * TripListRefreshTime and isActivationRequired and refreshes the status text. When a newer app
     * with a link is available, it also launches StatusUpdateDownloadTask.
     */
    fun statusUpdateApi() {
        try {
            val request = StatusUpdateRequest(
                "10.43",
                gpsTracker!!.getLatitude1().toString(),
                gpsTracker!!.getLongitude1().toString(),
                gpsTracker!!.getAddressLine(),
                Utils.DEVICE_ID, "ONLINE"
            )

            MyApplication.getInstance().utils.writeLogFile("StatusUpdateAPI", request.toString())
            viewModel.ivoStatusUpdateAPI(request).observe(this) { resource: Resource<*>? ->
                if (resource != null) {
                    when (resource.status) {
                        Status.SUCCESS -> {
                            progressBar.visibility = View.GONE
                            val response = resource.data as StatusUpdateResponse?
                            if (response != null) {

                                MyApplication.getInstance().utils.TripListRefreshTime = response.tripListRefreshTimeInMins.toLong()
                                MyApplication.getInstance().utils.isActivationRequired = response.isActivationRequired

                                updateActivationStatus(response.responseMessage)
                                if(response.bIsLatestAppAvailableForDownload && response.iVOAppDownloadLink.isNotEmpty()){
                                    CoroutineScope(Dispatchers.IO).launch {
                                        StatusUpdateDownloadTask(
                                            this@DetectorActivity,
                                            response
                                        ).run()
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

    /**
     * Sends a face image with the rider and program ids and the app language. Response code 0
     * shows a success toast and any other code an error toast; the response message is logged
     * either way.
     */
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
            viewModel.registerRiderFaceApi(request).observe(this) { resource: Resource<*>? ->
                if (resource != null) {
                    when (resource.status) {
                        Status.SUCCESS -> {
                            progressBar.visibility = View.GONE
                            val response = resource.data as RegisterRiderResponse?
                            if (response != null) {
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

    /**
     * Requests the riders assigned to this vehicle, sending appRefreshFirstTime as text, and hands
     * a successful response to loadVehicleRiderFaces on the IO dispatcher. An error or exception
     * marks faces as pulled and ends the refresh, so a failed fetch does not hold back frame
     * processing.
     */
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
            // The fetching label becomes visible here; this method hides it only on error.
            tvFetchRiderFaces.visibility = View.VISIBLE
            viewModel.fetchRiderFacesVehicleBasedApi(request).observe(this) { resource: Resource<*>? ->
                if (resource != null) {
                    when (resource.status) {
                        Status.SUCCESS -> {
                            val response = resource.data as RiderFacesVehicleBasedResponse?
                            if (response != null) {
                                Utils.appRefreshFirstTime = false
                                MyApplication.getInstance().utils.writeLogFile("RiderFacesVehicleBasedAPI", response.toString())
                                //start process
                                CoroutineScope(Dispatchers.IO).launch {
                                    loadVehicleRiderFaces(
                                        response
                                    )
                                }
                            }
                        }

                        Status.ERROR -> {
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
            facesPulledFromBackOffice = true
            isRefreshFacesInProgress = false
            MyApplication.getInstance().utils.writeLogFile(
                "RiderFacesVehicleBasedAPI", ("[Exception in DetectorActivity:fetchRiderFacesVehicleBasedApi:] [" +
                    e.localizedMessage + "]").trimIndent()
            )
        }
    }

    /**
     * Same flow as the vehicle-based fetch, but requests page allFacesIndex and lets
     * loadIndexRiderFaces process the response.
     */
    fun fetchRiderFacesIndexBasedApi(){
        try {
            val request = RiderFacesIndexBasedRequest(
                allFacesIndex.toString()
            )

            MyApplication.getInstance().utils.writeLogFile(
                "RiderFacesIndexBasedAPI", request.toString()
            )

            viewModel.fetchRiderFacesIndexBasedApi(request).observe(this) { resource: Resource<*>? ->
                if (resource != null) {
                    when (resource.status) {
                        Status.SUCCESS -> {
                            val response = resource.data as RiderFacesIndexBasedResponse?
                            if (response != null) {
                                Utils.appRefreshFirstTime = false
                                MyApplication.getInstance().utils.writeLogFile(
                                    "RiderFacesIndexBasedAPI", response.toString()
                                )

                                //start process
                                CoroutineScope(Dispatchers.IO).launch {
                                    loadIndexRiderFaces(
                                        response
                                    )
                                }

                            }
                        }

                        Status.ERROR -> {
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
            facesPulledFromBackOffice = true
            isRefreshFacesInProgress = false
            MyApplication.getInstance().utils.writeLogFile(
                "RiderFacesIndexBasedAPI", ("[Exception in DetectorActivity:fetchRiderFacesIndexBasedApi:] [" +
                    e.localizedMessage + "]").trimIndent()
            )
        }
    }
    //endregion

    private fun getRiderData(riderID:String,programID:String,confirmationNo:String):FaceRecognition?{
        // Linear search, under the list's own lock, for the first back-office rider whose rider
        // id, program id and confirmation number all match. Returns null when none does or when
        // the search throws.
        var rider: FaceRecognition? = null
        try {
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
     * Sends one onboarding request, used for QR scans (qrcJson), known riders (ids and riderKey),
     * admin captures and unknown faces (faceImageBase64 and unknownFaceImageID). On success it
     * hides the matching thumbnail after one second, updates known riders whose riderKey equals
     * msgkey, and promotes a returned unknown face to a recognized rider. It then speaks the
     * response and clears isOnBoardingInProcess.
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
            val onBoardingRequest = OnBoardingRequest(Utils.AFF_ID,confirmationNo,Utils.DEVICE_ID,programId,
                qrcJson,riderId,MyApplication.getInstance().sharedPrefManager.vehicle,riderKey,unknownFaceImageID,faceImageBase64,gpsTracker!!.getLatitude1().toString(),gpsTracker!!.getLongitude1().toString(),faceSide)

            if(unknownFaceImageID.isNotEmpty()){
                MyApplication.getInstance().utils.writeLogFile("onBoardingUnknown",onBoardingRequest.toString())
            }else{
                MyApplication.getInstance().utils.writeLogFile("onBoardingKnown",onBoardingRequest.toString())
            }
            Log.d("onBoardingAPI",onBoardingRequest.toString())

            // A face image fills the first hidden thumbnail slot; when all three are visible it
            // overwrites ivFace1. The views are changed on the UI thread.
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

            viewModel.autoOnBoardingAPI(onBoardingRequest).observe(this){

                when(it?.status){
                    Status.SUCCESS ->{
                        progressBar.visibility = View.GONE
                        val response = it?.data
                        response?.let {onBoardingResponse->
                            // hide the bottom face image after 1 second
                            try {

                                // Hiding runs one second later on its own scheduled thread, which
                                // posts it to the UI thread, with a new executor created per
                                // successful response.
                                Executors.newSingleThreadScheduledExecutor().schedule({
                                    runOnUiThread { hideMatchingFaces(onBoardingResponse,this) }
                                }, 1000, TimeUnit.MILLISECONDS)

                            }catch (e:Exception){
                                val errMsg = """[Exception in DetectorActivity:onBoardingAPI:hiding bottom faces] [${e.localizedMessage}]""".trimIndent()
                                MyApplication.getInstance().utils.writeLogFile("onBoardingAPI", errMsg)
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
                            val knownRiderRetryTimeInSeconds: Int = MyApplication.getInstance().utils.IVORetryKnownRiderAOBTimer
                            // Successful onboarding stores currentDateTime(0); otherwise it stores
                            // currentDateTime(IVORetryKnownRiderAOBTimer). This becomes the
                            // recognitionTime that processRecognizedRider and scanQRC check before
                            // trying again.
                            val expireTimeStamp = if (autoOnBoardingSuccessful) MyApplication.getInstance().utils.currentDateTime(0) else MyApplication.getInstance().utils.currentDateTime(knownRiderRetryTimeInSeconds)
                            // A blank name is replaced by "Unknown" for the spoken and logged
                            // response.
                            if (onBoardingResponse.riderName.isEmpty()) {
                                onBoardingResponse.riderName = "Unknown"
                            }
                            if (onBoardingResponse.riderID.isNotEmpty()) {
                                // recognized rider
                                for (rider in recognizedRiders){
                                    try {
                                        if (rider.value.riderKey == onBoardingResponse.msgkey) {

                                            val mRecognition = rider.value.recognition
                                            val updatedRider = RecognizedRider(
                                                onBoardingResponse.msgkey,
                                                onBoardingResponse.confirmationNo,
                                                mRecognition,
                                                expireTimeStamp,
                                                autoOnBoardingSuccessful,autoOnBoardingSuccessful
                                            )
                                            recognizedRiders[mRecognition.riderId + mRecognition.programId + onBoardingResponse.confirmationNo] =  updatedRider
                                            mRecognition.confirmationNo = onBoardingResponse.confirmationNo
                                            mRecognition.color = Color.GREEN
                                            mRecognition.isOnBoardedTrip = autoOnBoardingSuccessful
                                            // Storing under the tracking id lets later frames of
                                            // this face reuse the green, onboarded recognition
                                            // without running recognition again.
                                            recognizedRiderRecognitions[mRecognition.trackingId.toInt()] = mRecognition
                                            // send message on boarded
                                            addMessage(
                                                mRecognition.riderId + mRecognition.programId + mRecognition.confirmationNo,
                                                onBoardingResponse.responseMessage,
                                                onBoardingResponse.riderLang
                                            )
                                            isMessageSent= true
                                        }
                                    }catch (e:Exception){
                                        val errMsg = """[Exception in DetectorActivity:onBoardingAPI:Known rider parsing] [${e.localizedMessage}]""".trimIndent()
                                        MyApplication.getInstance().utils.writeLogFile("onBoardingAPI", errMsg)
                                    }
                                }
                                // Un known rider
                                if(responseUnknownFaceImageID.isNotEmpty()){
                                    // An unknown face that the server identified: its stored data
                                    // becomes a recognized rider, reusing the back-office
                                    // recognition when getRiderData finds one.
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
                                            // Only the image slot whose letter (F, L, R, U or D)
                                            // matches the first character of recognizedSide is
                                            // filled.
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
                                            recognition.embedding = unregisteredFace.embedding
                                            recognition.isAllowImageUpdate = false
                                            recognition.programId = onBoardingResponse.programID
                                            recognition.recognizedSide = unregisteredFace.recognizedSide
                                            recognition.confirmationNo = onBoardingResponse.confirmationNo
                                            recognition.color = Color.GREEN
                                            recognition.isOnBoardedTrip = autoOnBoardingSuccessful
                                            recognition.riderLanguage = onBoardingResponse.riderLang
                                            addMessage(
                                                recognition.riderId + recognition.programId + recognition.confirmationNo,
                                                onBoardingResponse.responseMessage,
                                                onBoardingResponse.riderLang
                                            )
                                            isMessageSent = true
                                            // update the embedding
                                            if (recognition.embedding == null) {
                                                // Falls back to computing an embedding from the
                                                // stored face when none was carried over.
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
                                            // Re-keyed by the ids from the response, so QR scans
                                            // and later frames find this rider as recognized.
                                            recognizedRiders[onBoardingResponse.riderID + onBoardingResponse.programID + onBoardingResponse.confirmationNo] = riderDetails
                                            // drop the messages still queued for this face
                                            messagesThread.clearQueue(unregisteredFace.uniqueID.toString())
                                            recognizedRiderRecognitions[recognition.trackingId.toInt()] = recognition
                                            // Registered through the view model, and removed from
                                            // both unknown maps below so findNearestUnknown no
                                            // longer offers it.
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
                                        val unknownRecognition = unknownRecognizedRecognitions[it.trackingID.toInt()]
                                        if (unknownRecognition != null) {
                                            unknownRecognizedRecognitions[it.trackingID.toInt()] = unknownRecognition
                                        }
                                    } ?: run {
                                        MyApplication.getInstance().utils.writeLogFile("onBoardingAPI","[Exception in DetectorActivity:onBoardingAPI:Tracking id don't exist in on-boarding response]")
                                    }
                                }
                            }
                            // When no rider entry produced a message, the response is spoken under
                            // msgkey.
                            if (!isMessageSent) {
                                addMessage(
                                    onBoardingResponse.msgkey,
                                    onBoardingResponse.responseMessage,
                                    onBoardingResponse.riderLang
                                )
                            }
                            isOnBoardingInProcess = false
                        }
                    }
                    // An error clears the in-process flag and hides all three thumbnails.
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
            isOnBoardingInProcess = false
            updateBottomFaces(true, ivFace1, "","")
            val errMsg = """[Exception in DetectorActivity:onBoardingApi] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("onBoardingAPI", errMsg)
        }

    }

    /**
     * Hides each visible thumbnail whose tag, the riderKey given to updateBottomFaces, equals the
     * response msgkey.
     */
    private fun hideMatchingFaces(onBoardingResponse: OnBoardingResponse, detectorActivity: DetectorActivity) {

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

    /**
     * Crops and embeds one back-office image on a new named thread, then blocks the caller on
     * condition for at most two seconds. The signalling ML Kit success listener runs on the main
     * thread, so calling this from the main thread would delay the signal until the wait times
     * out. With shallSignal false, or a signal sent before await starts, the caller waits the full
     * two seconds.
     */
    fun riderImageFromBackOfficeProcessing(
        recognition: FaceRecognition,
        riderImage: Bitmap,
        threadName: String,
        faceDirection: FaceDirection,
        shallSignal:Boolean
    ) {
        try {
            val thread = Thread({
                cropFaceAndCreateEmbedding(recognition, riderImage, faceDirection,shallSignal)
            }, threadName)
            thread.start()

            lock.withLock {
                condition.await(2,TimeUnit.SECONDS)
            }
            Log.d("ThreadLocking",System.currentTimeMillis().toString() + " - Released")
        } catch (e: Exception) {
            val exception = """[Exception in DetectorActivity:riderImageFromBackOfficeProcessing] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("RiderFacesVehicleBasedAPI", exception)
        }
    }

    /**
     * forceHide hides all three slots on the UI thread and ignores the other arguments. Otherwise
     * ivFace is shown with the decoded face and tagged with riderKey; the caller must do this on
     * the UI thread.
     */
    private fun updateBottomFaces(
        forceHide: Boolean,
        ivFace: ImageView,
        riderKey: String,
        faceBase64: String
    ) {
        try {
            if (forceHide) {
                runOnUiThread {
                    ivFace1.visibility = View.GONE
                    ivFace2.visibility = View.GONE
                    ivFace3.visibility = View.GONE
                }
            } else {
                ivFace.visibility = View.VISIBLE
                ivFace.tag = riderKey
                ivFace.setImageBitmap(MyApplication.getInstance().utils.convertBase64ToBitmap(faceBase64))
            }
        } catch (e: Exception) {
            val exception = """[Exception in DetectorActivity:updateBottomFaces] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("updateBottomFaces", exception)
        }
    }

    /**
     * Sorts back-office riders in ascending pickUpDateTime order under the list's lock; a list of
     * zero or one entry is left alone.
     */
    fun sortRiderList() {
        try {
            if (riderListFromBackOffice.isNotEmpty() && riderListFromBackOffice.size > 1) {
                synchronized(riderListFromBackOffice) {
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

    /**
     * Every 3 seconds after a 3-second delay: removes expired unknown riders, writes the hourly
     * statistics line if due, and sets the keep-screen-on flag from the charging state. Every 20th
     * run also calls System.gc.
     */
    private fun generalTimerTask() {
        try {
            val executor = Executors.newSingleThreadScheduledExecutor()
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

    /**
     * Queues speech on messagesThread. An empty id becomes the current millis, so such messages
     * get distinct ids unless two are queued in the same millisecond. The ids let clearQueue drop
     * messages for a face.
     */
    fun addMessage(uniqueId: String, message: String, language: String) {
        try {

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

    /**
     * Speaks only the text before the first '#', and then before the first '^'. "Please remove
     * your mask^42" is spoken as "Please remove your mask", dropping the tracking id that
     * onFacesDetected appends. "es" in any case selects Mexican Spanish and anything else US
     * English; speech is appended with QUEUE_ADD.
     */
    fun speakMessage(messageToSpeak: MessageToSpeak) {
        try {
            var message = messageToSpeak.message
            if (message.contains("#")) {
                message = message.split("#")[0]
            }
            if (message.contains("^")) {
                message = message.split("^")[0]
            }
            Log.d("messageToSpeak", message)
            if (messageToSpeak.language.lowercase(Locale.ROOT) == "es") {
                textToSpeech.language = Locale("spa", "MEX")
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


    /**
     * Runs still-image face detection on a back-office image. With no face it signals the caller,
     * when shallSignal is set, and returns. Otherwise the first face is cropped, scaled to 160x160
     * and stored by direction. FRONT also fills faceBase64, computes the main embedding if missing
     * and registers the rider; the other directions fill their image and embedding.
     */
    private fun cropFaceAndCreateEmbedding(
        recognition: FaceRecognition,
        riderImage: Bitmap,
        faceDirection: FaceDirection,
        shallSignal:Boolean
    ) {
        try {

            val riderInputImage = InputImage.fromBitmap(riderImage, 0)
            staticImageFaceDetector?.process(riderInputImage)
                ?.addOnSuccessListener { faces ->
                    if (faces.isEmpty()) {
                        Log.d(tag, recognition.riderId + " " + "No Face found")
                        if(shallSignal){
                            lock.withLock {
                                condition.signal()
                            }

                        }
                        return@addOnSuccessListener
                    }
                    val faceFromImageBitmap =
                        Bitmap.createScaledBitmap(
                            getFaceFromImage(
                                faces,
                                riderImage
                            ), cropSize, cropSize, true
                        )
                    when (faceDirection) {
                        FaceDirection.FRONT -> {
                            recognition.straightFaceBitmap = faceFromImageBitmap
                            recognition.faceBase64 =
                                MyApplication.getInstance().utils.convertBitmapToBase64(
                                    faceFromImageBitmap
                                )
                            if (recognition.embedding == null) {
                                recognition.embedding =
                                    faceNetModel.getFaceEmbedding(faceFromImageBitmap)
                            }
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


    /**
     * Returns a square crop of the first face: left and top are clamped to 0, the side is the box
     * height, and 10% is trimmed from each side. A box with top 100, bottom 300 and left 50 gives
     * a 160x160 crop at (70, 120). If the crop falls outside the image, createBitmap throws and
     * the full copy is returned.
     */
    private fun getFaceFromImage(faces: List<Face>, imageBitmap: Bitmap): Bitmap {
        var croppedFaceBitmap = imageBitmap.copy(Bitmap.Config.ARGB_8888, false)
        try {
            if (faces.isNotEmpty()) {
                val boundingBox = RectF(faces[0].boundingBox)
                //Adjust the bounding box
                if (boundingBox.left < 0) {
                    boundingBox.left = 0f
                }

                if (boundingBox.top < 0) {
                    boundingBox.top = 0f
                }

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

    /**
     * Drops recognitions and samples for tracking ids missing from availableTrackingIdList, which
     * onFacesDetected rebuilds each frame from faces that pass the size check. Removing while
     * iterating is allowed on a ConcurrentHashMap. Called at the end of onFacesDetected and on
     * each status-update tick.
     */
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
     * Euclidean distance; x2 must be at least as long as x1. [1, 2] against [4, 6] gives sqrt(9 +
     * 16) = 5.
     */
    private fun L2Norm(x1: FloatArray, x2: FloatArray): Float {
        val squaredDiffs: MutableList<Float> = ArrayList(x1.size)
        var index = 0
        for (value in x1) {
            squaredDiffs.add(
                Math.pow(
                    (value - x2[index]).toDouble(),
                    2.0
                ).toFloat()
            )
            index++
        }
        return sqrt(squaredDiffs.sum())
    }

    /**
     * Dot product divided by the product of the magnitudes: the same direction gives 1, [1, 0]
     * against [0, 1] gives 0, and a zero vector gives NaN.
     */
    private fun cosineSimilarity(x1: FloatArray, x2: FloatArray): Float {
        val mag1 = sqrt(x1.map { it * it }.sum())
        val mag2 = sqrt(x2.map { it * it }.sum())
        val dot = x1.mapIndexed { index, fl -> fl * x2[index] }.sum()
        return dot / (mag1 * mag2)
    }

    /**
     * Compares a live embedding with remembered unknown riders and deletes those whose time has
     * passed. It takes the first entry whose distance is at most the current result distance (10
     * at first), or that already carries this tracking id, so map order decides between several
     * candidates. The result copies that entry's data and keeps its retry count and aobTime, and
     * the entry is rebound to this tracking id.
     */
    private fun findNearestUnknown(trackingID: String, embeddingVideo: FloatArray): FaceRecognition {
        var distance = if (metricToBeUsed == "cosine") modelInfo.cosineThreshold else modelInfo.l2Threshold
        val result = FaceRecognition("0", "", "", 10.0f, RectF())
        result.color = colorYellow
        result.trackingId = trackingID
        result.embedding = embeddingVideo
        try {
            for (entry in unRecognizedRiders.entries) {
                val key = entry.key
                val knownUnknownRider: UnRecognizedRider = entry.value

                //Delete if rider exceeds the limit
                if (!unRecognizedRiders.isEmpty() &&
                    MyApplication.getInstance().utils.getTimeDiffFromNow(knownUnknownRider.recognitionTime, true) >= 0) {
                    // Expired entries, with a time difference of 0 or more, are removed from both
                    // unknown maps.
                    unknownRecognizedRecognitions.remove(knownUnknownRider.trackingID.toInt())
                    unRecognizedRiders.remove(key)
                } else {
                    val id: String = knownUnknownRider.uniqueID.toString()
                    val unknownRiderEmbedding: FloatArray = knownUnknownRider.embedding
                    if (nameScoreHashmap[id] == null) {
                        val scores: ArrayList<Float> = ArrayList()
                        if (metricToBeUsed == "cosine") {
                            distance = cosineSimilarity(embeddingVideo, unknownRiderEmbedding)
                            scores.add(distance)
                        } else {
                            distance = L2Norm(embeddingVideo, unknownRiderEmbedding)
                            scores.add(distance)
                        }
                        nameScoreHashmap[id] = scores
                    } else {
                        if (metricToBeUsed == "cosine") {
                            distance = cosineSimilarity(embeddingVideo, unknownRiderEmbedding)
                            nameScoreHashmap[id]?.add(distance)
                        } else {
                            distance = L2Norm(embeddingVideo, unknownRiderEmbedding)
                            nameScoreHashmap[id]?.add(distance)
                        }
                    }
                }

                //Check and update
                if (distance <= result.distance || trackingID == knownUnknownRider.trackingID) {

                    // The same tracking id reports a fixed 0.5, which the caller then compares
                    // with the model threshold.
                    if (trackingID == knownUnknownRider.trackingID) {
                        result.distance = 0.5f
                    } else {
                        result.distance = distance
                    }

                    result.color = colorRed
                    result.embedding = knownUnknownRider.embedding
                    result.riderName = knownUnknownRider.riderName
                    result.programId = knownUnknownRider.programId
                    result.confirmationNo = knownUnknownRider.confirmationNo
                    result.straightFaceBitmap = knownUnknownRider.faceBitmap
                    result.unknownFaceId = knownUnknownRider.uniqueID.toString()

                    val previousRecognition: FaceRecognition? =
                        unknownRecognizedRecognitions[knownUnknownRider.trackingID.toInt()]

                    if (unknownRecognizedRecognitions.size > 0 && previousRecognition != null) {
                        result.retryCount = previousRecognition.retryCount
                        result.aobTime = previousRecognition.aobTime
                    } else {
                        result.retryCount = 0
                    }

                    result.faceBase64 = MyApplication.getInstance().utils.convertBitmapToBase64(knownUnknownRider.faceBitmap)
                    knownUnknownRider.trackingID = trackingID
                    unRecognizedRiders[knownUnknownRider.uniqueID.toString()] = knownUnknownRider
                    break
                }
            }
            Log.d(tag, "Average score for un-known users : $nameScoreHashmap")
            MyApplication.getInstance().utils.writeLogFile(UNKNOWN_RECOGNIZED_RIDER, result.toString())
            nameScoreHashmap.clear()
        } catch (exception: Exception) {
            val msg = "Exception in DetectorActivity:findNearestUnknown: " + exception.localizedMessage
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", msg)
        }
        return result
    }

    /**
     * Embeds the face and scans every back-office rider, using the direction-specific embedding
     * when one exists and the front embedding otherwise. A distance at or below the running best
     * replaces it, starting from the model threshold, so on ties the later rider wins. With a
     * threshold of 1.0, distances 0.9 then 0.7 select the second rider. No rider within the
     * threshold leaves the riderId "0" placeholder.
     */
    private fun runRecognitionModel(
        trackingId: String,
        croppedBitmap: Bitmap,
        faceDirection: FaceDirection
    ): FaceRecognition {
        var distance = if (metricToBeUsed == "cosine") modelInfo.cosineThreshold else modelInfo.l2Threshold
        var result = FaceRecognition("0", "", "", distance, RectF())
        result.faceBase64 = MyApplication.getInstance().utils.convertBitmapToBase64(croppedBitmap)
        result.straightFaceBitmap = croppedBitmap
        result.trackingId = trackingId
        try {
            val faceEmbedding: FloatArray = faceNetModel.getFaceEmbedding(croppedBitmap)
            result.embedding = faceEmbedding

            //Find nearest riders
            for (rider in riderListFromBackOffice) {
                val key = rider.riderId + rider.programId + rider.confirmationNo
                var embeddingDB: FloatArray = rider.embedding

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
                    val scores: ArrayList<Float> = ArrayList()
                    if (metricToBeUsed == "cosine") {
                        distance = cosineSimilarity(faceEmbedding, embeddingDB)
                        scores.add(distance)
                    } else {
                        distance = L2Norm(faceEmbedding, embeddingDB)
                        scores.add(distance)
                    }
                    nameScoreHashmap[key] = scores
                } else {
                    if (metricToBeUsed == "cosine") {
                        distance = cosineSimilarity(faceEmbedding, embeddingDB)
                        nameScoreHashmap[key]?.add(distance)
                    } else {
                        distance = L2Norm(faceEmbedding, embeddingDB)
                        nameScoreHashmap[key]?.add(distance)
                    }
                }

                // The winner is the back-office object itself: its distance, trackingId, embedding
                // and faceBase64 are overwritten with this frame's values, so later comparisons
                // for that rider use this frame's embedding.
                if (distance <= result.distance) {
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

            // Because && binds tighter than ||, this reads as (no onboarding in process and admin
            // mode) or (request not yet sent and getTimeDiffFromNow of recognitionTime at least
            // 0).
            if (!isOnBoardingInProcess && MyApplication.getInstance().sharedPrefManager.adminMode ||
                !recognizedRider.onBoardingRequestSent &&
                MyApplication.getInstance().utils.getTimeDiffFromNow(recognizedRider.recognitionTime, true) >= 0
            ) {
                isOnBoardingInProcess = true
                recognizedRider.onBoardingRequestSent = true
                // A "Last, First" name is spoken as "First,Last": "Doe, Jane" becomes "Jane,Doe".
                // Names without a comma are used as they are.
                val name = recognition.riderName.split(",").toTypedArray()
                val messageToSend = MyApplication.getInstance().utils
                    .selectMessageFromVerbalList("Greeting",
                        recognition.riderLanguage,
                        if (recognition.riderName.isEmpty()) ""
                        else if (recognition.riderName.contains(",")) name[1].trim() + "," + name[0].trim() else recognition.riderName,
                        recognition)
                addMessage(recognition.riderId + recognition.programId + recognition.confirmationNo, messageToSend, recognition.riderLanguage)
                recognizedRiders[recognition.riderId + recognition.programId + recognition.confirmationNo] = recognizedRider

                // lifecycleScope launches on the main thread and is cancelled with the activity.
                // Admin mode sends the face image, the rider name in the qrcJson slot, a
                // millis-based key and unknownFaceImageID "0" instead of the rider ids.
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
                        onBoardingAPI(
                            recognition.faceBase64,
                            recognition.riderName,
                            "",
                            "",
                            "",
                            System.currentTimeMillis().toString(),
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

	/**
	 * Handles one detection result. It requests the next frame, then for each large enough face
	 * maps the box into portrait coordinates, crops it and records a sample under its tracking id.
	 * Once enough time has passed, it picks the best sample for the mask check, known-rider
	 * matching or unknown handling. Each face gets an overlay graphic, and stale tracking ids are
	 * pruned at the end.
	 */
	private fun onFacesDetected(faces: List<Face>) {

		// Refilled below with the ids seen in this frame; clearOldTrackingIds uses it to drop the
		// rest.
		availableTrackingIdList.clear()

		val facesList = LinkedList<Face>()
		facesList.addAll(faces)

		graphicOverlay!!.clearFaceGraphics()

		// In operation mode 1, faces are ordered by how close their tracking id is to
		// currentTrackingID: with a current id of 7 and ids 3, 8 and 12, the order is 8, 3, 12.
		// The same mode stops after one best-sample attempt per frame.
		if (MyApplication.getInstance().sharedPrefManager.ivoOperationMode == 1 && facesList.size > 1) {
			facesList.sortWith(Comparator { face1: Face, face2: Face ->
				abs(face1.trackingId!! - currentTrackingID) - abs(face2.trackingId!! - currentTrackingID)
			})
		}

		// The next frame is requested at once while any rider is recognized, and otherwise after a
		// 170 ms delay on the IO dispatcher.
		if (recognizedRiderRecognitions.isNotEmpty()) {
			readyForNextImage()
		}
		else {
			CoroutineScope(Dispatchers.IO).launch {
				delay(170)
				readyForNextImage()
			}
		}

		for (face in facesList) {
			try {
				// Ignore the face with small size
				if (face.boundingBox.width() <= Integer.parseInt(MyApplication.getInstance().sharedPrefManager.headSize)) continue

				// Faces reaching this point are wider than the head-size setting; with "100", a
				// box exactly 100 wide was skipped above. A non-numeric setting throws, and that
				// face is logged and skipped.
				Log.d("FaceSize", face.boundingBox.width().toString() + " x " + face.boundingBox.height())
				totalFaces++

				availableTrackingIdList[face.trackingId!!] = true
				// The last face processed in this frame becomes currentTrackingID, which the next
				// frame's sort and refreshTripList use.
				currentTrackingID = face.trackingId!!

				val x = face.headEulerAngleX // Head is rotated up/down rotX degrees
				val y = face.headEulerAngleY // Head is rotated to right/left rotY degrees
				val z = face.headEulerAngleZ // Head is tilted sideways rotZ degrees

				Log.d("FaceSample", "Left: " + face.boundingBox.left + " - Top: " + face.boundingBox.top + " - X: " + face.headEulerAngleX + " - Y: " + face.headEulerAngleY)

				val boundingBox = RectF(face.boundingBox)

				// The box comes from croppedBitmap: the inverse matrix takes it to preview
				// coordinates, and portraitMatrix then takes it to portraitBmp coordinates.
				invertedCroppedMatrix!!.mapRect(boundingBox)

				val faceBB = RectF(boundingBox)

				portraitMatrix!!.mapRect(faceBB)

				// faceBitmap receives the face area scaled to 224x224; the sample below uses the
				// separately cropped croppedFace.
				val scaleX = FACE_CLASSIFIER_INPUT_SIZE / faceBB.width()
				val scaleY = FACE_CLASSIFIER_INPUT_SIZE / faceBB.height()

				val matrix = Matrix()
				matrix.postTranslate(-faceBB.left, -faceBB.top)
				matrix.postScale(scaleX, scaleY)

				val canvas = Canvas(faceBitmap!!)

				canvas.drawBitmap(portraitBmp, matrix, null)

				var croppedFace: Bitmap? = null

				try {

					if (faceBB.left < 0) {
						faceBB.left = 0f
					}
					if (faceBB.top < 0) {
						faceBB.top = 0f
					}

					// Square crop from the box width, trimmed by 10% on each side and then scaled
					// to 224: left 100, top 200 and width 300 give a 240x240 crop at (130, 230). A
					// crop that reaches outside portraitBmp throws, is logged, and the face is
					// skipped.
					val tenPercentage = faceBB.width().toInt() * 0.10

					croppedFace = Bitmap.createBitmap(portraitBmp, (faceBB.left + tenPercentage).toInt(),
							(faceBB.top + tenPercentage).toInt(),
							(faceBB.width().toInt() - (tenPercentage * 2)).toInt(),
							(faceBB.width().toInt() - (tenPercentage * 2)).toInt())

					croppedFace = Bitmap.createScaledBitmap(croppedFace, FACE_CLASSIFIER_INPUT_SIZE, FACE_CLASSIFIER_INPUT_SIZE, true)

					faceAvailable = true

					Log.d("Test", "testing:RGB to BGR")

				} catch (e: Exception) {
					val exceptionMessage = "Exception in DetectorActivity:onFacesDetected:cropFace" + e.localizedMessage
					MyApplication.getInstance().utils.writeLogFile("FaceCropping", exceptionMessage)
				}

				if (croppedFace == null) {
					MyApplication.getInstance().utils.writeLogFile("SkippedFaces", "Video streaming: face cropping exception")
					continue
				}

				// After the add-rider gesture, this face opens the add-face dialog.
				if (isRegisterNewFace) {
					// The flag is cleared first, so the dialog opens for one face only.
					isRegisterNewFace = false
					addPending = false
					val newFace = FaceRecognition("0", "", "", 0f, RectF(face.boundingBox))
					newFace.straightFaceBitmap = Bitmap.createScaledBitmap(croppedFace, cropSize, cropSize, true)
					newFace.embedding = faceNetModel.getFaceEmbedding(newFace.straightFaceBitmap)
					showAddFaceDialog(newFace)
				}

				val faceDirection: FaceDirection
				// Direction from the Euler angles, with |z| < 15 in every case. y below -25 with
				// |x| < 14 is LEFT (x 5, y -30, z 3), and y above 25 is RIGHT. x above 12 with |y|
				// < 12 is UP, and x below -10 is DOWN. Anything else, such as y -20, is FRONT.
				faceDirection = if (abs(x) < 14.0f && y < -25.0f && abs(z) < 15.0f) {
					FaceDirection.LEFT
				} else if (abs(x) < 14.0f && y > 25.0f && abs(z) < 15.0f) {
					FaceDirection.RIGHT
				} else if (x > 12.0f && abs(y) < 12.0f && abs(z) < 15.0f) {
					FaceDirection.UP
				} else if (x < -10.0f && abs(y) < 12.0f && abs(z) < 15.0f) {
					FaceDirection.DOWN
				} else {
					FaceDirection.FRONT
				}

				Log.d("FaceAngle", faceDirection.toString() + " X: " + x)


				// A new tracking id starts a FaceSample and marks the face as new for the mask
				// message; a known id adds another sample.
				if (!allTrackingIdList.containsKey(face.trackingId)) {
					val faceSample = FaceSample()
					faceSample.addSample(face, croppedFace, faceDirection, boundingBox)
					sampleCollected++

					allTrackingIdList[face.trackingId!!] = faceSample

					uniqueFaces += 1
					isNewFace = true
				}
				else {
					allTrackingIdList[face.trackingId!!]?.addSample(face, croppedFace, faceDirection, boundingBox)
					sampleCollected++
				}

				val trackingID = face.trackingId!!

				Log.d("TrackingID", trackingID.toString())

				var riderId = "0"
				var riderName = ""


				// Prefills the overlay label from a known or unknown recognition already stored
				// for this tracking id.
				when {
					recognizedRiderRecognitions.containsKey(trackingID) -> {
						riderId = recognizedRiderRecognitions[trackingID]?.riderId.toString()
						riderName = recognizedRiderRecognitions[trackingID]?.riderName.toString()
					}
					unknownRecognizedRecognitions.containsKey(trackingID) -> {
						riderName = unknownRecognizedRecognitions[trackingID]?.riderName.toString()
					}
				}


				// Placeholder with distance 10 that is replaced when a sample is processed.
				var result = FaceRecognition(riderId, riderName, "", 10.0f, RectF(face.boundingBox))
				result.recognizedSide = faceDirection.toString().substring(0, 1)

				// Admin mode, or a tracking id not yet recognized, goes through sampling.
				// Otherwise the stored recognition is reused and processRecognizedRider runs
				// again.
				if (MyApplication.getInstance().sharedPrefManager.adminMode || !recognizedRiderRecognitions.containsKey(trackingID)) {

					val sampleFirstFoundTime: Long = allTrackingIdList[trackingID]?.firstSampleTime!!

					// Samples accumulate until firstSampleTime reaches the sample-time setting (1
					// to 10 in settings); before that the face is only drawn.
					if (sampleFirstFoundTime >= Integer.parseInt(MyApplication.getInstance().sharedPrefManager.sampleTime)) {

						val faceSample: FaceSample? = allTrackingIdList[trackingID]


						// With no usable sample, the samples are discarded and collection starts
						// over for this id.
						if (faceSample?.bestSample == null) {

							badFaces++

							allTrackingIdList[trackingID]!!.clearSamples()
							MyApplication.getInstance().utils.writeLogFile("SkippedFaces", "Best sample not found!!")
						}
						else {

							bestSample++

							Log.d("SkippedFaces", "Good sample found")

							val bestFaceSample: FaceSample = allTrackingIdList[trackingID]?.bestSample!!

							// Clear Sample list from allTrackingIdList
							allTrackingIdList[bestFaceSample.trackingId]?.clearSamples()


							val position = bestFaceSample.faceDirection.toString().substring(0, 1)



							// Recognition uses a 160x160 copy, while the mask classifier gets the
							// 224-pixel sample bitmap.
							val faceImageToBeRecognized = Bitmap.createScaledBitmap(bestFaceSample.bitmap, cropSize, cropSize, true)


							val maskDetected = videoMaskDetectorClassifier.recognizeImage(bestFaceSample.bitmap)


							// Class id "1" means a mask. The face is stored as an unknown, red
							// recognition, and the remove-mask message is queued once per new
							// face. The message has "^" and the tracking id appended, which
							// speakMessage strips.
							if (maskDetected.isNotEmpty() && maskDetected[0].id == "1") {

								val maskResult = maskDetected[0]

								MyApplication.getInstance().utils.writeLogFile("SkippedFaces", "Rider with MASK found Id: " + maskResult.confidence)

								val riderName = maskResult.title
								val riderCroppedBitmap64 = MyApplication.getInstance().utils.convertBitmapToBase64(faceImageToBeRecognized)
								val confidence = maskResult.confidence

								val maskRecognition = FaceRecognition("0", riderName, riderCroppedBitmap64, confidence,
										RectF(face.boundingBox))

								maskRecognition.straightFaceBitmap = faceImageToBeRecognized
								maskRecognition.trackingId = bestFaceSample.trackingId.toString()
								maskRecognition.color = Color.RED

								if (isNewFace) {
									isNewFace = false
									val message = MyApplication.getInstance().utils
											.selectMessageFromVerbalList("UnknownRemoveFaceMask", MyApplication.getInstance().utils.appLanguage, "", result)

									addMessage(face.trackingId.toString(), message + "^" + bestFaceSample.trackingId, MyApplication.getInstance().utils.appLanguage)
								}

								result = maskRecognition
								unknownRecognizedRecognitions[trackingID] = result
							}
							else {


								Log.d("Mask", "No MASK found")

								// runRecognitionModel returns either a back-office rider within
								// the threshold or the riderId "0" placeholder.
								result = runRecognitionModel(bestFaceSample.trackingId.toString(), faceImageToBeRecognized, bestFaceSample.faceDirection)


								// Accepted as known only with a real rider id and a distance above
								// 0 and below the model threshold.
								if ((result.riderId != "0" && result.distance > 0f) && (result.distance < (if (metricToBeUsed == "cosine") modelInfo.cosineThreshold else modelInfo.l2Threshold))) {

									result.color = Color.GREEN
									newFaces++
									when (position) {
										"F" -> totalKnownF++
										"R" -> totalKnownR++
										"L" -> totalKnownL++
										"U" -> totalKnownU++
										"D" -> totalKnownD++
									}


									// Stored by tracking id, so later frames of this face skip
									// recognition outside admin mode.
									recognizedRiderRecognitions[Integer.valueOf(result.trackingId)] = result


									val recognition2 = result.toString()

									MyApplication.getInstance().utils.writeLogFile(RECOGNIZED_RIDER, result.toString())

									processRecognizedRider(result, position)
								}
								else {

									// Not known, so look for a remembered unknown rider near this
									// embedding.
									result = findNearestUnknown(bestFaceSample.trackingId.toString(), result.embedding)

									// Still unmatched: a distance of 0 or less, or at or above the
									// threshold, means no remembered unknown fits.
									if ((result.distance <= 0f) || (result.distance >= (if (metricToBeUsed == "cosine") modelInfo.cosineThreshold else modelInfo.l2Threshold))) {


										// The first miss only records the time; enrollment is
										// considered on a later frame.
										if (unRecognizeTimeList[bestFaceSample.trackingId] == null) {

											unRecognizeTimeList[bestFaceSample.trackingId] = MyApplication.getInstance().utils.currentDateTime(0)

										}
										else {

											val firstMissTime: String = unRecognizeTimeList[bestFaceSample.trackingId]!!

											val timeDiffFromNow = MyApplication.getInstance().utils.getTimeDiffFromNow(firstMissTime, true)

											// Enrollment waits until the absolute time difference
											// from the first miss exceeds 1.
											if (abs(timeDiffFromNow) > 1) {


												// Only left or right profiles, or samples with a
												// weight above 7, are enrolled; other faces count as
												// bad faces.
												if ((bestFaceSample.faceDirection == FaceDirection.LEFT || bestFaceSample.faceDirection == FaceDirection.RIGHT) || bestFaceSample.weight > 7) {

													result.straightFaceBitmap = faceImageToBeRecognized
													result.trackingId = bestFaceSample.trackingId.toString()
													result.faceBase64 = MyApplication.getInstance().utils.convertBitmapToBase64(faceImageToBeRecognized)

													// addUnrecognizedFace stores the face under a new
													// Unknown number and in
													// unknownRecognizedRecognitions, which the !! below
													// relies on.
													val rider: UnRecognizedRider? = addUnrecognizedFace(result)

													unRecognizeTimeList.remove(bestFaceSample.trackingId)
													if (rider != null) {
														val unknownRecognition: FaceRecognition = unknownRecognizedRecognitions[rider.trackingID.toInt()]!!
														unknownRecognition.retryCount += 1
														// Marks onboarding as in process before the request
														// is launched on the main thread.
														isOnBoardingInProcess = true
														lifecycleScope.launch {

															onBoardingAPI(result.faceBase64, "",
																  "", "", "", rider.riderKey, rider.uniqueID.toString(), bestFaceSample.faceDirection.toString())
														}
													}
													unRecognizeTimeList.remove(bestFaceSample.trackingId)

													newFaces++

													when (position) {
														"F" -> totalUnknownF++
														"R" -> totalUnknownR++
														"L" -> totalUnknownL++
														"U" -> totalUnknownU++
														"D" -> totalUnknownD++
													}
												}
												else {
													badFaces++
													MyApplication.getInstance().utils.writeLogFile("SkippedFaces", "unable to add Bad face")
												}
											}

										}
									}
									else {

										// Matched a remembered unknown. The first try is sent at
										// once, as is any try in admin mode while nothing is in
										// process. Later tries wait until aobTime is reached and
										// stop after five, so a retryCount of 5 sends nothing
										// more.
										unknownRecognizedRecognitions[bestFaceSample.trackingId] = result

										// A repeated onboarding waits until its scheduled time and stops after five tries
										var retryOnBoarding = true

										if (!((!isOnBoardingInProcess && MyApplication.getInstance().sharedPrefManager.adminMode) || result.retryCount == 0)) {

											val differenceFromCurrentTime = MyApplication.getInstance().utils.getTimeDiffFromNow(result.aobTime, true)

											if (differenceFromCurrentTime < 0 || result.retryCount >= 5) retryOnBoarding = false
										}

										if (retryOnBoarding) {

											result.faceBase64 = MyApplication.getInstance().utils.convertBitmapToBase64(faceImageToBeRecognized)
											// The next retry is due at currentDateTime(5).
											result.aobTime = MyApplication.getInstance().utils.currentDateTime(5)
											result.retryCount += 1
											unknownRecognizedRecognitions[Integer.parseInt(result.trackingId!!)] = result

											isOnBoardingInProcess = true

											lifecycleScope.launch {

												newFaces++

												when (position) {
													"F" -> totalUnknownF++
													"R" -> totalUnknownR++
													"L" -> totalUnknownL++
													"U" -> totalUnknownU++
													"D" -> totalUnknownD++
												}
												onBoardingAPI(result.faceBase64, "",
															  "", "", "", System.currentTimeMillis().toString(),
															  result.unknownFaceId, bestFaceSample.faceDirection.toString())
											}
										}
									}
								}
							}

							// Video streaming Mode
							if (MyApplication.getInstance().sharedPrefManager.ivoOperationMode == 1) {
								// Mode 1 handles one best sample per frame and leaves the
								// remaining faces for later frames.
								break
							}
						}
					}
				}
				else {

					sampleKnown++

					result = recognizedRiderRecognitions[trackingID]!!
					// Already recognized and not in admin mode: the stored recognition is reused,
					// and processRecognizedRider decides from the rider's state whether onboarding
					// is due again.
					processRecognizedRider(result, result.recognizedSide)
				}

				// The overlay draws in croppedBitmap coordinates, matching setFaceImageSourceInfo,
				// so this frame's detector box is used.
				result.boundingBox = RectF(face.boundingBox)
				result.recognizedSide = faceDirection.toString().substring(0, 1)
				graphicOverlay!!.addFace(FaceGraphic(graphicOverlay, result))

			} catch (e: Exception) {
				val exceptionMessage = "Exception in DetectorActivity:onFacesDetected:" + e.localizedMessage
				MyApplication.getInstance().utils.writeLogFile("DetectorActivity", exceptionMessage)
			}

		}

		graphicOverlay!!.postInvalidate()

		// Runs after the loop, so every id seen in this frame is already in
		// availableTrackingIdList.
		clearOldTrackingIds()
	}

    /**
     * Assigns the lowest free number i from 1 upward: with keys "1" and "3", i becomes 2, and at
     * most size + 1 is reached. The face becomes "Unknown<i>" in red and is stored under i with
     * recognitionTime currentDateTime(IVORemoveUnknownFaceTimer) as its expiry, and also by
     * tracking id. It gets a CouldNotRecognize message with id i. Returns null when no embedding
     * can be made or on an exception.
     */
    private fun addUnrecognizedFace(unknownFaceRecognition: FaceRecognition): UnRecognizedRider? {
        try {
            if (unknownFaceRecognition.embedding == null) {
                unknownFaceRecognition.embedding = faceNetModel.getFaceEmbedding(unknownFaceRecognition.straightFaceBitmap)
            }

            if (unknownFaceRecognition.embedding != null) {
                // Put unknown rider in Unrecognized rider list and Show Unknown Name
                var i = 1
                while (i < unRecognizedRiders.size + 1 && unRecognizedRiders.containsKey(i.toString())) {
                    i++
                }

                unknownFaceRecognition.unknownFaceId = i.toString()
                unknownFaceRecognition.riderName = "Unknown$i"
                unknownFaceRecognition.color = Color.RED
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
                    unknownFaceRecognition.distance,
                    MyApplication.getInstance().utils.currentDateTime(MyApplication.getInstance().utils.IVORemoveUnknownFaceTimer),
                    true
                )

                unRecognizedRiders[i.toString()] = unRecognizedRider
                // aobTime takes the same time, so the retry check in onFacesDetected waits for it.
                unknownFaceRecognition.aobTime = unRecognizedRider.recognitionTime

                // Store this face recognition info for this rider by tracking ID in map
                unknownRecognizedRecognitions[unknownFaceRecognition.trackingId.toInt()] = unknownFaceRecognition

                // Add to message list
                val message = MyApplication.getInstance().utils.selectMessageFromVerbalList("CouldNotRecognize", unknownFaceRecognition.riderLanguage, "Unknown" + unknownFaceRecognition.unknownFaceId, unknownFaceRecognition)
                addMessage(unknownFaceRecognition.unknownFaceId, message, unknownFaceRecognition.riderLanguage)
                return unRecognizedRider
            }
        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", "[Exception in DetectorActivity:addUnrecognizedFace]" + e.localizedMessage)
        }
        return null
    }

    /**
     * Runs every 3 seconds from generalTimerTask and removes unknown riders whose recognitionTime
     * has been reached, together with their tracking-id recognition.
     */
    private fun deleteUnknownRider() {
        for ((key, unRecognizedRider) in unRecognizedRiders) {
            try {
                if (unRecognizedRiders.isNotEmpty()) {
                    val diff = MyApplication.getInstance().utils.getTimeDiffFromNow(unRecognizedRider.recognitionTime, true)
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

    /**
     * Writes one tab-separated statistics line when forced, or on the first call in minute 00 of a
     * new hour. Because this is called every 3 seconds, lastHour stops further writes in that
     * minute. Counters are cumulative.
     */
    fun recognitionTableEntry(forcedEntry: Boolean) {
        try {
            val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val currentDateTime = timeFormat.format(Date())
            val currentHour = currentDateTime.split(":")[0]
            val currentMinute = currentDateTime.split(":")[1]

            if (forcedEntry || (currentHour != lastHour && currentMinute == "00")) {
                val total = totalKnownF + totalKnownL + totalKnownR + totalKnownU + totalKnownD + totalUnknownF + totalUnknownL + totalUnknownR + totalUnknownU + totalUnknownD
                // Column order: totalFaces, sampleCollected, sampleKnown, bestSample, uniqueFaces,
                // badFaces, newFaces, known F/L/R/U/D, unknown F/L/R/U/D, then the sum of those
                // ten.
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
            // Empties every in-memory rider and tracking map, closes settings if open, and then
            // restarts the activity through triggerRebirth.
            runOnUiThread {
                Toasty.info(this@DetectorActivity, "Cache Reset successful.!", Toast.LENGTH_LONG).show()
            }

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

    /**
     * NEW_TASK with CLEAR_TASK starts a new DetectorActivity in a cleared task, finishing this
     * instance and every other activity in that task.
     */
    private fun triggerRebirth() {
        val intent = Intent(this, DetectorActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Handles a push asking to refresh trips. Each call restarts a 3-second timer that reopens
     * allowPushUpdates, and a call made while it is closed is dropped: with pushes at 0 s and 2 s
     * only the first is processed, and the gate reopens at 5 s. An accepted push may remove one
     * rider and then starts face fetching if none is in progress.
     */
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

            allowPushMessageTimer.schedule(allowPushMessageTimerTask!!, 3000)

            // Check if it's ok to Process and has not already been done AND not getting update for same rider within 3 seconds
            if (allowPushUpdates) {
                allowPushUpdates = false

                // Check if need to remove the current Rider
                if (deleteRider) {
                    MyApplication.getInstance().utils.writeLogFile("RiderRecords", "refreshTripList :Should remove trip")

                    // Remove this rider from currently Boarding Rider List
                    recognizedRiders.remove(riderId + programId + confirmationNo)

                    // Tracking state is removed for currentTrackingID, the last face processed,
                    // before the back-office match below removes the rider's own tracking id.
                    recognizedRiderRecognitions.remove(currentTrackingID)
                    unknownRecognizedRecognitions.remove(currentTrackingID)
                    allTrackingIdList.remove(currentTrackingID)
                    isOnBoardingInProcess = false

                    // Remove this rider from Back office rider's list
                    for (faceRecognition in riderListFromBackOffice) {
                        if (faceRecognition.programId != null && faceRecognition.riderId == riderId && faceRecognition.programId == programId && faceRecognition.confirmationNo == confirmationNo) {
                            MyApplication.getInstance().utils.writeLogFile("RiderRecords", "Rider removed:" + faceRecognition.riderData())
                            // The break right after remove ends the for-each before its ArrayList
                            // iterator advances again; advancing it would throw
                            // ConcurrentModificationException.
                            riderListFromBackOffice.remove(faceRecognition)

                            recognizedRiderRecognitions.remove(faceRecognition.trackingId.toInt())
                            unknownRecognizedRecognitions.remove(faceRecognition.trackingId.toInt())
                            allTrackingIdList.remove(faceRecognition.trackingId.toInt())
                            break
                        } else {
                            MyApplication.getInstance().utils.writeLogFile("RiderRecords", "refreshTripList :Trip not matched: Rider: $riderId - Program:$programId - ConfNo:$confirmationNo")
                        }
                    }
                }

                // Now reload all trip list
                if (!isRefreshFacesInProgress) {
                    // fetchRidersFacesScheduler starts another executor, or marks faces as pulled
                    // when sync is off.
                    isRefreshFacesInProgress = true
                    Utils.appRefreshFirstTime = false
                    fetchRidersFacesScheduler()
                }
            }

        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", """[Exception in DetectorActivity:refreshTripList] [${e.localizedMessage}]""".trimIndent())
        }
    }

    /**
     * Reads grantResults by position as fine location, coarse location, camera, phone state and
     * storage, which must match the order used by requestPermission. Either location grant is
     * enough. Any other denial shows a snackbar and asks again when the system would show a
     * rationale, and a full grant runs basicInitialization.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Utils.PermissionRequestCode) {
            try {
                if (grantResults.isNotEmpty()) {
                    val locationAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED
                    val coarseLocationAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED
                    val cameraAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED
                    val readPhoneStateAccepted = grantResults[3] == PackageManager.PERMISSION_GRANTED
                    val writeStorageAccepted = grantResults[4] == PackageManager.PERMISSION_GRANTED

                    if (!locationAccepted && !coarseLocationAccepted || !cameraAccepted || !readPhoneStateAccepted || !writeStorageAccepted) {
                        Snackbar.make(findViewById(android.R.id.content), "Permission Denied, Please allow all permissions.", Snackbar.LENGTH_LONG).show()

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) || shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                MyApplication.getInstance().utils.requestPermission(this@DetectorActivity, Utils.PermissionRequestCode)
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

    override fun onConnectSuccess() {
        MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Socket connection successful!!")
    }

    /**
     * Socket callbacks may arrive off the main thread, so the toast goes through runOnUiThread.
     */
    override fun onConnectFailed() {
        MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Socket connection failed")
        runOnUiThread {
            Toasty.error(this@DetectorActivity, "Socket connection failed", Toast.LENGTH_LONG, true).show()
        }
    }

    override fun onClose() {
        MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Socket closed successfully!!")
    }

    override fun getLayoutId(): Int {
        return R.layout.tfe_od_camera_connection_fragment_tracking
    }

    /**
     * Parses a socket message of the form {"data": {MessageType, MessageTitle, Message,
     * CustomData}} and dispatches it to the view model by MessageType; unknown types are ignored.
     * A missing data, MessageType, MessageTitle or Message key throws and is only logged.
     */
    override fun onMessage(text: String) {
        var message = ""
        var srMsg = ""
        try {
            val json = JSONObject(text)
            val dataObj = json["data"] as JSONObject
            val messageType = dataObj["MessageType"]
            val messageTitle = dataObj["MessageTitle"]
            message = dataObj["Message"].toString()


            srMsg ="Web Socket: $messageType: "+" $dataObj"
            Log.d("onMessageJSONDATA", dataObj.toString())
            if(messageType =="IVOFetchRiderFaces"){
                viewModel.onFetchRiderFaces(message, srMsg)
            }else if(messageType == "RemoveIVORiderFaces"){

                try {
                    // RemoveIVORiderFaces needs confirmationno, riderid and programid in
                    // CustomData; if any is missing, the removal is skipped and logged.
                    val customData = dataObj.getJSONObject("CustomData")
                    val confNo = customData.getString("confirmationno")
                    val riderId = customData.getString("riderid")
                    val programId = customData.getString("programid")

                    viewModel.onRemoveRiderFace(riderId,programId,confNo,message, srMsg)
                }catch (e:Exception){
                    MyApplication.getInstance().utils.writeLogFile(
                        "PushMessage",
                        ("[Exception in DetectorActivity:onMessage:RemoveIVORiderFaces: ][" + e.localizedMessage + "]").trimIndent()
                    )
                }
            }
            else if(messageType =="AudioAnnouncement"){
                var lang =  MyApplication.getInstance().utils.appLanguage

                try {
                    val customData = dataObj.getJSONObject("CustomData")
                    // The language stays the app language when CustomData or Lang is absent.
                    lang = customData.getString("Lang")
                }catch (e:Exception){
                    MyApplication.getInstance().utils.writeLogFile(
                        "PushMessage",
                        ("[Exception in DetectorActivity:onMessage:AudioAnnouncement: ][" + e.localizedMessage + "]").trimIndent()
                    )
                }


                viewModel.onAudioAnnouncement(message, srMsg,lang)
            }else if(messageType =="ResetCache"){
                viewModel.onResetCache( srMsg)
            }else if(messageType == "SENDLOGS"){
                viewModel.onSendLogsEmail(message, srMsg)
            }
            else if(messageType == "DropNear"){
                viewModel.onAudioAnnouncement(message, srMsg,MyApplication.getInstance().utils.appLanguage)
                // Each DropNear message also starts an extra status-update executor with a
                // 10-second period.
                ivoStatusUpdateScheduler(10L)
            } else if(messageType == "DeviceActivated")
            {
                viewModel.onAudioAnnouncement(message, srMsg,MyApplication.getInstance().utils.appLanguage)

                lifecycleScope.launch {
                    // DeviceActivated runs the handshake again; on success it reconnects the
                    // socket and starts the schedulers again.
                    handShakeApi()
                }
            }
        } catch (e: Exception) {

            MyApplication.getInstance().utils.writeLogFile(
                "WebSocketManager",
                ("[Exception in DetectorActivity:MessageListener:onMessage] [" + e.localizedMessage.toString() + "]").trimIndent()
            )
        }
    }
}
