package com.ralleren.ivo.ui

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.media.ImageReader
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.mlkit.vision.common.InputImage
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.classifier.MaskClassifier
import com.ralleren.ivo.ui.classifier.MyObjectDetector
import com.ralleren.ivo.ui.env.BorderedText
import com.ralleren.ivo.ui.env.ImageUtils
import com.ralleren.ivo.ui.models.TFFaceMaskDetectionModel
import com.ralleren.ivo.ui.models.TFLiteObjectDetectionAPIModel
import ralleren.ivo.R
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {

    private lateinit var tvStatus :TextView
    private var container : FrameLayout? = null
    private lateinit var portraitBmp : Bitmap

    private var QRCBmp : Bitmap? = null

    private var faceBitmap : Bitmap? = null
    private var objectBitmap : Bitmap? = null

    private var rgbFrameBitmap : Bitmap? = null
    private var croppedBitmap : Bitmap? = null

    private var croppedMatrix : Matrix? = null
    private var invertedCroppedMatrix : Matrix? = null
    private var portraitMatrix : Matrix? = null
    private var invertedPortraitMatrix : Matrix? = null

    private var sensorOrientation : Int? = null
    private var borderedText : BorderedText? = null

    internal var graphicOverlay : GraphicOverlay? = null

    private lateinit var videoMaskDetectorClassifier : MaskClassifier
    private lateinit var objectDetector : MyObjectDetector

    private var addNewFaceDialog : Dialog? = null
    private var settingsDialog : Dialog? = null
    private var vehicleDialog : Dialog? = null
    private var switchATSPDialog : Dialog? = null

    private var isOnBoardingInProcess = false

    internal var isRefreshFacesInProgress = false
    internal var facesPulledFromBackOffice = false

    private fun fetchRidersFacesScheduler() {
        val isFrFlow: Boolean = MyApplication.instance.utils.enableFaceDataSync

        if(isFrFlow) {
            try {
                if (MyApplication.instance.sharedPrefManager.vehicle.length > 0) {
                    val scheduler = Executors.newSingleThreadScheduledExecutor()
                    scheduler.scheduleAtFixedRate(
                        {
                            // The task runs on the executor thread, so fetchRidersFaces is moved
                            // onto the main dispatcher.
                            CoroutineScope(Dispatchers.Main).launch {
                                fetchRidersFaces(this@DetectorActivity)
                            }
                        },
                        100, MyApplication.instance.utils.tripListRefreshTime * 60 * 1000,
                        TimeUnit.MILLISECONDS
                    )
                }
            }catch (e: Exception) {
                MyApplication.instance.utils.writeLogFile("DetectorActivity","[Exception in DetectorActivity:fetchRidersFacesScheduler]  [${e.localizedMessage}]".trimIndent())
            }
        } else {
            // With face sync off there is nothing to wait for, so frames are let through right
            // away.
            isRefreshFacesInProgress = false
            facesPulledFromBackOffice = true
        }
    }

    fun ivoStatusUpdateScheduler(reportingTimer : Long) {
        try {
            if (MyApplication.instance.sharedPrefManager.vehicle.length > 0) {
                val scheduler = Executors.newSingleThreadScheduledExecutor()
                scheduler.scheduleAtFixedRate(
                    {
                        // Each tick drops stale tracking IDs and resets the onboarding flag before
                        // the status report is sent.
                        clearOldTrackingIds()
                        isOnBoardingInProcess = false
                        CoroutineScope(Dispatchers.Main).launch {
                            ivoStatusUpdate(this@DetectorActivity)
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
                // If model loading fails, the lateinit classifiers stay unset and any later use
                // throws.
                triggerRebirth()
            }
            previewWidth = size.width
            previewHeight = size.height
            // The difference can be negative (rotation 0 with screen 90 gives -90), so the matrix
            // builders below get its absolute value.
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
            // Face detection runs on a half-size frame, e.g. a 640x480 preview at 90 degrees gives
            // 480x640 oriented and a 240x320 crop.
            val textureWidth = (orientedWidth / 2.0).toInt()
            val textureHeight = (orientedHeight / 2.0).toInt()
            rgbFrameBitmap =
                Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888)
            croppedBitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888)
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
                textureWidth,
                textureHeight,
                Math.abs(sensorOrientation!!),
                false
            )
            if (croppedMatrix != null) {
                // The inverse maps points from crop space back to preview-frame coordinates.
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
            // The overlay is told the size of each bitmap its detections come from: full oriented
            // size for QR codes, half size for faces.
            graphicOverlay!!.setQRCImageSourceInfo(orientedWidth, orientedHeight, false)
            graphicOverlay!!.setFaceImageSourceInfo(textureWidth, textureHeight, false)
            container = findViewById<View>(R.id.container) as FrameLayout
        } catch (e: Exception) {
            MyApplication.instance.utils.writeLogFile("DetectorActivity","[Exception in DetectorActivity:onPreviewSizeChosen] [${e.localizedMessage}]".trimIndent())
        }
    }
    /**
     * Scaling by -1 around the center keeps the result within the source bounds. It always returns
     * a new bitmap.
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

    fun isReadyForNextImage() : Boolean {
        // Frames are taken only once faces are loaded, no dialog is showing and tvStatus is GONE.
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

    private fun changeBitmapContrastBrightness(
        bmp: Bitmap,
        contrast: Float,
        brightness: Float
    ): Bitmap {
        // This is a 4x5 row-major matrix. R, G and B are each scaled by contrast and shifted by
        // brightness in 0..255 units. Alpha passes through.
        val cmx = ColorMatrix(
            floatArrayOf(
                contrast, 0f, 0f, 0f, brightness, 0f,
                contrast, 0f, 0f, brightness, 0f, 0f,
                contrast, 0f, brightness, 0f, 0f, 0f, 1f, 0f
            )
        )
        // The result is drawn into a new bitmap, so bmp is not changed.
        val ret: Bitmap = Bitmap.createBitmap(bmp.width, bmp.height, bmp.config)
        val canvas = Canvas(ret)
        val paint = Paint()
        paint.colorFilter = ColorMatrixColorFilter(cmx)
        canvas.drawBitmap(bmp, 0f, 0f, paint)
        return ret
    }

    /**
     * Returns the mean channel value, 0..255, over every pixelSpacing-th pixel in row-major order.
     * Spacing 4 over 100 pixels samples 25. An empty bitmap makes n zero and the division throws.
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
    override fun processImage(yuvBytes : Array<ByteArray>) {
        try {
            Log.d("processFrames", "It's next frame")
            // The row stride is previewWidth, so getRgbBytes must hold at least previewWidth *
            // previewHeight pixels.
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
                // Each frame is replaced by a flipped copy: horizontal for 0/180, vertical for
                // 90/270. The flip is applied before the crop and portrait matrices rotate it.
                rgbFrameBitmap = createFlippedBitmap(
                    rgbFrameBitmap!!,
                    sensorOrientation == 0 || sensorOrientation == 180,
                    sensorOrientation == 90 || sensorOrientation == 270
                )
            }
            // Both targets are reused every frame and overwritten in place through their
            // precomputed matrices.
            val canvas = Canvas(croppedBitmap!!)
            canvas.drawBitmap(rgbFrameBitmap!!, croppedMatrix!!, null)
            val portraitCanvas = Canvas(portraitBmp)
            portraitCanvas.drawBitmap(rgbFrameBitmap!!, portraitMatrix!!, null)
            // The flag is set before the launch, so later frames skip object detection while a run
            // is active. It lives in the companion object, so it is shared by all instances.
            if (!objectDetectionInProcess) {
                objectDetectionInProcess = true
                CoroutineScope(Dispatchers.IO).launch {
                    Log.d("processFrames", "Object Detection START")
                    supervisorScope {
                        detectObjects(this@DetectorActivity)
                    }
                    Log.d("processFrames", "Object Detection STOPPED")
                }
            }
            Log.d("processFrames", "Face Detection STARTED")
            // Rotation is 0 because croppedMatrix has already rotated the frame upright.
            val image = InputImage.fromBitmap(croppedBitmap!!, 0)
            scanFaces(image)
        } catch (e: Exception) {
            // On failure the flag is cleared and the next frame is requested, so the pipeline does
            // not stall.
            objectDetectionInProcess = false
            readyForNextImage()
            MyApplication.instance.utils.writeLogFile("DetectorActivity","[Exception in DetectorActivity:processImage] [${e.localizedMessage}]".trimIndent())
        }
    }

    companion object {
        private const val TEXT_SIZE_DIP = 10f
        private const val OBJECT_DETECTOR_MODEL_PATH = "detect.tflite"
        private const val OBJECT_DETECTOR_LABEL_FILE = "labelmap.txt"
        private const val FACE_CLASSIFIER_MODEL_PATH = "mask_detector.tflite"
        private const val FACE_CLASSIFIER_LABEL_FILE = "file:///android_asset/mask_labelmap.txt"
        private const val FACE_CLASSIFIER_INPUT_SIZE = 224
        private const val OBJECT_DETECTOR_INPUT_SIZE = 300

        internal var objectDetectionInProcess = false
    }
}
