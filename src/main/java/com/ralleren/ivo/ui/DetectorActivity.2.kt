package com.ralleren.ivo.ui

import android.content.Intent
import android.content.IntentFilter
import android.media.ImageReader
import android.os.BatteryManager
import android.os.Bundle
import android.os.StrictMode
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.MyExceptionHandler
import com.ralleren.ivo.classes.IVOMessageToSpeak
import com.ralleren.ivo.classes.IVOSpeechEngine
import com.ralleren.ivo.data.api.ApiHelper
import com.ralleren.ivo.data.api.RetrofitBuilder
import com.ralleren.ivo.facenet.model.FaceNetModel
import com.ralleren.ivo.facenet.model.MaskDetectionModel
import com.ralleren.ivo.facenet.model.ModelInfo
import com.ralleren.ivo.facenet.model.Models
import com.ralleren.ivo.services.GPSTracker
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.viewmodel.DetectorViewModel
import com.ralleren.ivo.ui.viewmodel.DetectorViewModelFactory
import com.ralleren.ivo.utils.Utils
import com.ralleren.ivo.utils.Utils.Companion.AFF_ID
import com.ralleren.ivo.utils.Utils.Companion.BASE_URL
import ralleren.ivo.R
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {

    internal lateinit var progressBar: ProgressBar
    internal lateinit var tvFetchRiderFaces: TextView
    private lateinit var llEyeAdjustment: LinearLayout
    private lateinit var llHeadAdjustment: LinearLayout
    private lateinit var etEyeValue: EditText
    private lateinit var etHeadValue: EditText
    internal lateinit var qrcBorder: FrameLayout
    private lateinit var tvStatus: TextView
    internal var graphicOverlay: GraphicOverlay? = null
    private lateinit var headValue: String
    private lateinit var eyeValue: String
    private lateinit var videoStreamFaceDetector: FaceDetector
    private lateinit var staticImageFaceDetector: FaceDetector
    private lateinit var maskDetectionModel: MaskDetectionModel
    private lateinit var textToSpeech: TextToSpeech
    private lateinit var ivFace1:ImageView
    private lateinit var ivFace2:ImageView
    private lateinit var ivFace3:ImageView
    private lateinit var viewModelFactory: DetectorViewModelFactory
    private var gpsTracker: GPSTracker? = null

    private var addRiderFaceTimerTask: TimerTask? = null
    private val addRiderFaceTimer = Timer()
    internal var registerFaceCounter:Int = 0
    private var passwordButtonTimerTask: TimerTask? = null
    private val passwordButtonTimer = Timer()
    internal var passwordCounter:Int = 0

    private var messagesThread: IVOSpeechEngine? = null
    private var useGpu = true
    private val useXNNPack = true
    private val modelInfo: ModelInfo = Models.FACENET

    override fun onCreate(savedInstanceState: Bundle?) {

        try {
            super.onCreate(savedInstanceState)

            detectorActivity = this

            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // Exceptions no other handler catches, on any thread, go to MyExceptionHandler.
            Thread.setDefaultUncaughtExceptionHandler(
                MyExceptionHandler(
                    this
                )
            )
            // Network access on the main thread is only logged, not fatal.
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

            // setMinFaceSize(0.5f) ignores faces narrower than half the image width. Tracking
            // assigns IDs that persist across frames.
            val realTimeOpts = FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setMinFaceSize(0.5f)
                .enableTracking()
                .build()

            videoStreamFaceDetector = FaceDetection.getClient(realTimeOpts)
            staticImageFaceDetector = FaceDetection.getClient(realTimeOpts)
            faceNetModel = FaceNetModel(this, modelInfo, useGpu, useXNNPack)
            maskDetectionModel = MaskDetectionModel(this)
            textToSpeech = TextToSpeech(
                getApplicationContext(),
                TextToSpeech.OnInitListener { status ->
                    if (status == TextToSpeech.SUCCESS) {
                        // The language is set only after the engine reports successful init. On
                        // failure the engine's default is left as is.
                        textToSpeech.language = Locale.US
                    }
                })
            addVerbalMessages()

            eyeValue = MyApplication.instance.sharedPrefManager.eyeValue
            headValue = MyApplication.instance.sharedPrefManager.headValue

            if (MyApplication.instance.sharedPrefManager.faceIndex.isNotEmpty()) {
                MyApplication.instance.utils.FACE_CONFIDENCE_LEVEL = MyApplication.instance.sharedPrefManager.faceIndex.toDouble()
            }

            // An empty stored URL falls back to the built-in default.
            if (MyApplication.instance.sharedPrefManager.sdhsUrl.isEmpty()) BASE_URL = "http://api.staging.example/api/"
            else BASE_URL = MyApplication.instance.sharedPrefManager.sdhsUrl
            AFF_ID = MyApplication.instance.sharedPrefManager.selectedAffiliate.affiliateID
            MyApplication.instance.utils.enableFaceDataSync = MyApplication.instance.sharedPrefManager.enableFaceDataSync

            // The fields are filled before the watchers are attached, so these initial values do
            // not fire onTextChanged and the head value is not saved again.
            etEyeValue.setText(eyeValue)
            etHeadValue.setText(headValue)

            etEyeValue.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, bef: Int, cnt: Int) {
                    // An emptied field is held as "0" rather than an empty string.
                    eyeValue = if (s.toString().isNotEmpty()) {
                       EyeValueFormatter(s).toString()
                    } else {
                        "0"
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, cnt: Int, after: Int) {}
                override fun afterTextChanged(edit: Editable?) {}
            })

            etHeadValue.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, bef: Int, cnt: Int) {
                    // Every non-empty edit is persisted right away. An empty field becomes "0" in
                    // memory only and is not saved.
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

            // Taps are debounced. Each tap bumps the counter, cancels any pending task and
            // schedules a fresh one 1 second out. The task runs only after a full second with no
            // further taps and sees the total, e.g. three quick taps give registerFaceCounter = 3.
            rlAddRiderFace.setOnClickListener {
                registerFaceCounter += 1
                addRiderFaceTimerTask?.let {
                    it.cancel()
                    // purge drops cancelled tasks from the timer queue, so repeated tapping does
                    // not pile up dead entries.
                    addRiderFaceTimer.purge()
                }
                addRiderFaceTimerTask = AddRiderFaceTask(this)
                addRiderFaceTimer.schedule(addRiderFaceTimerTask,1000)
            }

            // Same debounce as the add-rider button: the task fires once, 1 second after the last
            // tap, with passwordCounter holding the tap count.
            rlPasswordButton.setOnClickListener {
                passwordCounter += 1
                passwordButtonTimerTask?.let {
                    it.cancel()
                    passwordButtonTimer.purge()
                }
                passwordButtonTimerTask = PasswordButtonTask(this)
                passwordButtonTimer.schedule(passwordButtonTimerTask,1000)
            }

            // Device, GPS, API and fragment setup wait for permissions. Request code 100 tags the
            // permission result.
            if (MyApplication.instance.utils.checkPermission(this)) {
                basicInitialization()
            } else {
                MyApplication.instance.utils.requestPermission(this, 100)
            }

            // The speech engine starts last, after the TTS instance and the verbal message map
            // exist.
            messagesThread = IVOSpeechEngine(textToSpeech)
            messagesThread!!.start()
        } catch (e: Exception) {
            // Any failure is logged and swallowed, and the steps after the failing one are
            // skipped.
            var message = """[Exception in DetectorActivity:onCreate]  [${e.localizedMessage}]""".trimIndent()
            MyApplication.instance.utils.writeLogFile("DetectorActivity", message)
        }
    }

    companion object {
        /**
         * Set in onCreate. Reading it before any DetectorActivity is created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var detectorActivity: DetectorActivity
    }

    private fun basicInitialization() {

        try {

            MyApplication.instance.utils.getDeviceID(this)
            // A new tracker is created when none exists or the current one has no location.
            if (gpsTracker?.location == null) {
                gpsTracker = GPSTracker(this)
            }

            gpsTracker!!.apply {
                if (this.isGPSTrackingEnabled) {
                    this.location_2
                } else {
                    // Can't get location.
                    // GPS or network is not enabled.
                    // Ask user to enable GPS/network in settings.
                    this.showSettingsAlert()
                }
            }

            viewModelFactory = DetectorViewModelFactory(ApiHelper(RetrofitBuilder.apiService))
            viewModel = ViewModelProvider(this, viewModelFactory).get(DetectorViewModel::class.java)

            val affID = MyApplication.instance.sharedPrefManager.selectedAffiliate.affiliateID
            // "-1" means no affiliate is selected yet. The handshake and general timer start only
            // once both an affiliate and a vehicle are stored.
            if (affID == "-1") {
                getAffiliates(false)
            } else if (MyApplication.instance.sharedPrefManager.vehicle.isEmpty()) {
                vehicleInputDialog()
            } else {
                handShakeApi()
                generalTimerTask()
            }
            // The camera fragment is set up at most once, even if this runs again after
            // permissions are granted.
            if (!isFragmentInitialized) {
                setFragment()
            }
        } catch (e: Exception) {
            var message = """[Exception in DetectorActivity:basicInitialization]  [${e.localizedMessage}]""".trimIndent()
            MyApplication.instance.utils.writeLogFile("DetectorActivity", message)
        }
    }

    private fun allowDisAllowScreenSaver() {

        try {

            // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
            // without registering anything. The !! throws if there is none, and the catch below
            // logs it.
            val batteryStatus: Intent = this.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))!!
            // -1 is returned when the extra is absent. It matches no status or plug constant, so
            // every check below comes out false.
            val chargingStatus: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val flag: Boolean = chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING || chargingStatus == BatteryManager.BATTERY_STATUS_FULL

            val chargePlug: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            val usbCharge: Boolean = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
            val acCharge: Boolean = chargePlug == BatteryManager.BATTERY_PLUGGED_AC

            // Window flags are changed on the UI thread, so this is safe to call from a timer or
            // background thread.
            this.runOnUiThread(Runnable {

                // The screen stays on only while charging, full or plugged into AC/USB. Otherwise
                // it is allowed to sleep.
                if (flag || acCharge || usbCharge) {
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

    private fun addVerbalMessages() {

        // Each entry overwrites any existing message under the same "Key:lang" key. The cast
        // throws if the map is read-only, and the catch logs it.
        try {
            (Utils.syncedVerbalMessages as MutableMap<String, IVOMessageToSpeak>)["Greeting:en"] = IVOMessageToSpeak("en", "Hello {CustName}, please wait a moment for me to on-board you.")
            (Utils.syncedVerbalMessages as MutableMap<String, IVOMessageToSpeak>)["CouldNotRecognize:en"] = IVOMessageToSpeak("en", "Processing {CustName}")
            (Utils.syncedVerbalMessages as MutableMap<String, IVOMessageToSpeak>)["InvalidRiderId:en"] = IVOMessageToSpeak("en", "Hello {CustName}, your rider ID: {RiderID} does not looks good to initiate onboarding process, please call our office.")
            (Utils.syncedVerbalMessages as MutableMap<String, IVOMessageToSpeak>)["invalidQRC:en"] = IVOMessageToSpeak("en", "Invalid QR Code, please scan another code.")
            (Utils.syncedVerbalMessages as MutableMap<String, IVOMessageToSpeak>)["AppUpdateDownloaded:en"] = IVOMessageToSpeak("en", "Software update downloaded, please install.")
            (Utils.syncedVerbalMessages as MutableMap<String, IVOMessageToSpeak>)["DriverGreeting:en"] = IVOMessageToSpeak("en", "I V O Vehicle {VehNo}, Driver {DriverName} is now in service.")
            (Utils.syncedVerbalMessages as MutableMap<String, IVOMessageToSpeak>)["UnknownRemoveFaceMask:en"] = IVOMessageToSpeak("en", "i, [Unknown], Please remove your mask and show your face to camera.")
            (Utils.syncedVerbalMessages as MutableMap<String, IVOMessageToSpeak>)["Unknown:en"] = IVOMessageToSpeak("en", "Unknown")
        } catch (e: Exception) {
            var message = """[Exception in DetectorActivity:addVerbalMessages]  [${e.localizedMessage}]""".trimIndent()
            MyApplication.instance.utils.writeLogFile("DetectorActivity", message)
        }
    }

}
