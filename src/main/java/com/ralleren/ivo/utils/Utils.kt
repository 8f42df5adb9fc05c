/*
 * Utils keeps app-wide settings as mutable fields and offers helpers for the rest of the app. It
 * stores and deletes recognized rider faces in the Room database, draws label lines into a bitmap
 * for the detector screen, and picks spoken messages from the shared syncedVerbalMessages map and
 * fills in their placeholders. Log lines go through writeLogFile, which restarts the FileWriterITC
 * thread whenever it is missing or finished. Most helpers catch their own exceptions, log them and
 * return a fallback value such as 0, "", the input message or a blank bitmap instead of throwing.
 * Timestamps are all written and parsed with the one pattern dd/M/yyyy HH:mm:ss, so
 * currentDateTime output can feed getTimeDiffFromNow and the stored face times.
 */
package com.ralleren.ivo.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.classes.FileWriterITC
import com.ralleren.ivo.classes.IVOMessageToSpeak
import com.ralleren.ivo.room.AppDataBase
import com.ralleren.ivo.room.RiderFace
import com.ralleren.ivo.ui.DetectorActivity
import ralleren.ivo.R
import java.io.ByteArrayOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Fields are plain mutable settings with built-in defaults; other code reaches them through the
 * instance held by MyApplication, as replaceMessagePlaceHolder does for driverName.
 */
class Utils  {

    var appLanguage = "en"
    var sdLogsPassword = "123456"
    var IVOPassword = "123456"
    var IVO_FCM_KEY =
        ""
    var IVOModeOfOperation = "2"
    var enableFaceDataSync = false
    var TripListRefreshTime = 120L
    var IVOAppStatusUpdateTimer = 60L
    var IVOReAttemptQRCScanTimer = 10L
    var IVORemoveUnknownFaceTimer = 60
    var IVORetryKnownRiderAOBTimer = 60
    var FACE_CONFIDENCE_LEVEL = 10.0
    var SpokenMessageToRemove = 60
    var isActivationRequired = false
    var isLatestAppDownloaded = false
    /**
     * Created lazily by writeLogFile and replaced whenever its thread has terminated; it stays
     * null until the first log call.
     */
    private var fileWriter: FileWriterITC? = null
    /**
     * Substituted for the {DriverName} token in spoken messages; stays empty until assigned.
     */
    var driverName = ""

    /**
     * method to save access face data in room database
     */
    suspend fun saveFaceInLocalDb(context : Context,recognition: FaceRecognition){
        // Any failure is logged and swallowed, including requireNonNull on a null rider name and
        // any database error, so a caller cannot tell whether the face was stored.
        try {
            // A blank id or a blank image stops the save; the toast is flagged as an error, so its
            // text is also written to the log under the tag Utils.
            if(recognition.riderId.isEmpty()  || recognition.faceBase64.isEmpty()){
                showToast(context, "Rider id or image is null",true, "Utils")
                return
            }
            // Creation time is always reset to now, while pick-up time defaults to 300 seconds
            // (five minutes) ahead only when it is absent.
            recognition.faceCreationTime = currentDateTime(0)
            if(recognition.pickUpDateTime == null) {
                recognition.pickUpDateTime = currentDateTime(300)
            }
            // The embedding is stored as a JSON string column, so reading it back needs the same
            // Gson shape.
            val embeddings = Gson().toJson(recognition.embedding)
            val riderFace = RiderFace(
                recognition.riderId,recognition.programId,Objects.requireNonNull(recognition.riderName), recognition.faceBase64, embeddings, recognition.faceCreationTime,
                recognition.pickUpDateTime, recognition.trackingId, recognition.color
            )
            val riderFacesDao = AppDataBase.getInstance(context).riderFaceDao()
            // Looking the row up by rider id decides between insert and update, so saving the same
            // rider twice does not go down the insert path again.
            val existingFace = riderFacesDao.get(recognition.riderId)


            if (existingFace == null) {
                AppDataBase.getInstance(context).riderFaceDao().insert(riderFace)
            }
            else {
                AppDataBase.getInstance(context).riderFaceDao().update(riderFace)
            }
            // The last save time goes to shared preferences; getTimeDiffFromNow measures from it
            // when it is given an empty start time.
            val sharedPref = MyApplication.getInstance().sharedPrefManager
            sharedPref.saveDateTime(recognition.faceCreationTime)

        } catch (e: Exception) {
            writeLogFile("Utils","[Exception in Utils:saveFaceInLocalDb:] [${e.localizedMessage}]".trimIndent())
        }
    }

    /**
     * method to delete temporary face from room database
     * @param context
     * @param recognition
     */
    suspend fun deleteFaceFromDb(context : Context,recognition: FaceRecognition): Int {
        // Stays 0 when building the row or the delete throws; otherwise it holds what the DAO
        // delete returns.
        var response = 0
        try {
            val embeddings = Gson().toJson(recognition.embedding)
            val riderFace = RiderFace(
                recognition.riderId,recognition.programId,Objects.requireNonNull(recognition.riderName), recognition.faceBase64, embeddings, recognition.faceCreationTime,
                recognition.pickUpDateTime, recognition.trackingId, recognition.color
            )
            val riderFacesDao = AppDataBase.getInstance(context).riderFaceDao()
            response = riderFacesDao.delete(riderFace)

        } catch (e: Exception) {
            writeLogFile("Utils","[Exception in Utils:deleteFaceFromDb:] [${e.localizedMessage}]".trimIndent())
        }
        return response
    }

    /**
     * creating a bitmap from multiline text
     * @param lines
     * @param maxChar
     * @param labelRect
     */
    fun drawMultilineText(isQRC : Boolean,lines: ArrayList<String>, maxChar: Int, labelRect: RectF,labelBackgroundHeight : Float): Bitmap {
        // The bitmap is as wide as labelRect and as tall as labelBackgroundHeight. It is created
        // outside the try, so a zero or negative size throws to the caller, while drawing errors
        // only return the partly drawn bitmap.
        val textBitmap =
            Bitmap.createBitmap(labelRect.width().toInt(), labelBackgroundHeight.toInt(), Bitmap.Config.ARGB_8888)
        try {
            val canvasText = Canvas(textBitmap)
            canvasText.drawColor(Color.WHITE)
            val textPaint = Paint()
            textPaint.isAntiAlias = true
            textPaint.color = Color.BLACK

            if (isQRC) {
                // Text size is the width divided by maxChar less a margin. With a 300-pixel label
                // and maxChar 25, QR labels get 300/20 = 15 px and other labels get 300/23, about
                // 13 px.
                textPaint.textSize = (labelRect.width() / (maxChar - 5))
            } else {
                textPaint.textSize = (labelRect.width() / (maxChar - 2))
            }

            textPaint.typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
            textPaint.textAlign = Paint.Align.CENTER
            // With Align.CENTER, drawText treats xPos as the middle of each line, so every line is
            // centered horizontally.
            val xPos: Float = (canvasText.width / 2f)

            // Because getScreenWidthHeight builds Size(heightPixels, widthPixels),
            // screenDimension.height below is the display's pixel width. Layout also reads the
            // static DetectorActivity.detectorActivity, which must be set before this runs.
            val screenDimension = getScreenWidthHeight(DetectorActivity.detectorActivity)
            // yPos is the baseline of the first line; QR labels and face labels start from
            // different offsets.
            var yPos =
                if (isQRC) DetectorActivity.detectorActivity.resources.getDimension(R.dimen._15sdp) else {
                    DetectorActivity.detectorActivity.resources.getDimension(
                        R.dimen._21sdp
                    )
                }

            if (!isQRC) {
                // A lone line starting with Unknown or mask is drawn lower: at 25sdp on 1280- or
                // 1440-pixel displays, and at 30sdp otherwise.
                if (lines.size == 1) {
                    if (lines[0].startsWith("Unknown") || lines[0].startsWith("mask")) {
                        if (screenDimension.height == 1280 || screenDimension.height == 1440) {
                            yPos =
                                DetectorActivity.detectorActivity.resources.getDimension(R.dimen._25sdp)
                        } else {
                            yPos =
                                DetectorActivity.detectorActivity.resources.getDimension(R.dimen._30sdp)
                        }
                    }
                }

                // This check runs after the single-line one, so on displays measuring 1920 or more
                // it overrides that adjustment.
                if (screenDimension.height >= 1920) {
                    yPos =
                        DetectorActivity.detectorActivity.resources.getDimension(R.dimen._20sdp)
                }
            } else {
                // contains compares whole list entries, so only an exact "Bad QRC" line moves the
                // baseline.
                if (lines.contains("Bad QRC")) {
                    yPos =
                        DetectorActivity.detectorActivity.resources.getDimension(R.dimen._20sdp)
                }
            }


            lines.forEach { line ->
                var temp = line
                // Warnings (an Unknown prefix, an exact Bad QRC, or any text containing mask) are
                // drawn in bold red. The greeting is bold blue, lines tagged :Name are bold black,
                // and all other lines are normal black. The Paint is shared across lines, so each
                // branch must set both color and typeface.
                if (temp.startsWith("Unknown") || temp == "Bad QRC" || temp.contains("mask")) {
                    textPaint.color = Color.RED
                    textPaint.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
                } else {
                    if (temp == "Welcome On Board") {
                        textPaint.color = Color.BLUE
                        textPaint.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
                    } else {
                        textPaint.color = Color.BLACK
                        if (temp.endsWith(":Name")) {
                            textPaint.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
                        } else {
                            textPaint.typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
                        }
                    }
                }
                // The :Name suffix only marks a line as bold and is removed before drawing:
                // "Guest:Name" is drawn as "Guest".
                if (temp.endsWith(":Name")) {
                    val trimmedString = temp.split(":Name")
                    temp = trimmedString[0]
                }

                canvasText.drawText(temp, xPos, yPos, textPaint)
                // Each next baseline moves down by the font's full line height, descent minus
                // ascent (ascent is negative).
                yPos += textPaint.descent() - textPaint.ascent()
            }
        } catch (e: Exception) {
            writeLogFile("Utils","[Exception in Utils:drawMultilineText:] [${e.localizedMessage}]".trimIndent())
        }
        return textBitmap
    }

    /**
     * selecting verbal message language wise from verbal to speak hashmap
     * @param msgKey
     * @param language
     * @param riderName
     * @param recognition
     * @return returns verbal message from hashmap
     */
    fun selectMessageFromVerbalList(msgKey : String, language : String,riderName : String, recognition : FaceRecognition) : String{
        try {
            // Keys are compared ignoring case, and the entry's own language field must also match.
            // The first hit wins, and ConcurrentHashMap iteration order is not fixed.
            val itr = syncedVerbalMessages.entries.iterator()
            while (itr.hasNext()) {
                val pair = itr.next()
                if (pair.key.equals(msgKey + ":" + language,true) && pair.value.language.equals(language,true)) {
                    return replaceMessagePlaceHolder(pair.value.message,riderName,recognition)
                }
            }

        }
        catch (e : Exception){
            writeLogFile("Utils","[Exception in Utils:selectMessageFromVerbalList:] [${e.localizedMessage}]".trimIndent())
        }
        // The fallback lookup is exact-case and sits outside the try. A missing key gives "".
        return  replaceMessagePlaceHolder(syncedVerbalMessages["$msgKey:$language"]?.message ?: "",riderName,recognition)
    }

    /**
     * method to replace message string placeholder {} with actual values
     * @param msg
     * @param riderName
     * @param recognition
     * @return message with all placeholders replaced, or the original message if replacing fails
     */
    fun replaceMessagePlaceHolder(msg : String,riderName : String, recognition : FaceRecognition ) : String{
        try {
            var message = msg
            // Each token is a literal such as {CustName}; the braces sit in character classes so
            // the regex engine reads them as plain characters.
            val riderNamePlaceHolderRegexPattern = Regex("[{]CustName[}]")
            // Values are escaped, as replacement strings use regex syntax ('$', '\'). Any failure
            // returns msg with no placeholder replaced.
            message = riderNamePlaceHolderRegexPattern.replace(message, Regex.escapeReplacement(riderName))

            // A rider id of "0" is spoken as empty text.
            val riderID =
                if (recognition.riderId != "0") recognition.riderId else ""
            val riderIDPlaceHolderRegexPattern = Regex("[{]RiderID[}]")
            message = riderIDPlaceHolderRegexPattern.replace(message, Regex.escapeReplacement(riderID))

            val vehiclePlaceHolderRegexPattern = Regex("[{]VehNo[}]")
            // Vehicle number and driver name come from app-wide state rather than from the
            // recognition, so they are the same for every rider.
            val vehicleNumber = MyApplication.getInstance().sharedPrefManager.vehicle
            message = vehiclePlaceHolderRegexPattern.replace(message, Regex.escapeReplacement(vehicleNumber))

            val driverPlaceHolderRegexPattern = Regex("[{]DriverName[}]")
            message = driverPlaceHolderRegexPattern.replace(message, Regex.escapeReplacement(MyApplication.getInstance().utils.driverName))

            val confirmationNoPlaceHolderRegexPattern = Regex("[{]ConfirmationNo[}]")
            message = confirmationNoPlaceHolderRegexPattern.replace(message, Regex.escapeReplacement(recognition.confirmationNo))

            val pickUpDateTimePlaceHolderRegexPattern = Regex("[{]PUDateTime[}]")
            message = pickUpDateTimePlaceHolderRegexPattern.replace(message, Regex.escapeReplacement(recognition.pickUpDateTime))

            val pickUpAddPlaceHolderRegexPattern = Regex("[{]PUAdd[}]")
            message = pickUpAddPlaceHolderRegexPattern.replace(message, Regex.escapeReplacement(recognition.puAddress))

            val destinationAddPlaceHolderRegexPattern = Regex("[{]DOAdd[}]")
            message = destinationAddPlaceHolderRegexPattern.replace(message, Regex.escapeReplacement(recognition.doAddress))

            return message
        } catch (e : Exception){
            writeLogFile("Utils","Exception in Utils:replaceMessagePlaceHolder: ${e.localizedMessage}")
        }
        return msg
    }
    /**
     * writing previous log to text file also check if not then open new log filewriter thread
     */
    fun writeLogFile(msgType: String, pMessage: String) {
        try {

            // A missing or finished writer thread is replaced by a new one and started before use.
            // A Java thread cannot be started twice, so logging keeps working after a thread
            // exits.
            if (fileWriter == null || fileWriter!!.state == Thread.State.TERMINATED) {
                fileWriter = FileWriterITC()
                fileWriter!!.start()
            }
            // Each message goes both to the file-writer thread and to logcat at debug level.
            fileWriter?.writeInLogFile(msgType, pMessage)
            Log.d(msgType, pMessage)
        }
        catch (e: Exception) {
            // Failures here are only printed, because logging them through writeLogFile would call
            // back into this method.
            e.printStackTrace()
        }
    }

    /**
     * showing snackbar
     * @param view
     * @param message
     * @param duration
     */
    fun snack(view: View, message: String, duration: Int = Snackbar.LENGTH_LONG) {
        try {
            // duration defaults to LENGTH_LONG. If make fails, for example because the view has no
            // suitable parent, the error is only logged.
            val snack = Snackbar.make(view, message, duration)
            snack.show()
        } catch (e: Exception) {
            writeLogFile("Utils","Exception in Utils:snack: ${e.localizedMessage}")
        }
    }

    /**
     * method to show toast
     * @param context
     * @param message
     * @param isErrorMessage
     * @param msgType
     */
    fun showToast(context : Context,message : String,isErrorMessage : Boolean,msgType : String){
            try {
                // Error toasts are also written to the log under msgType; plain notices are only
                // shown.
                if (isErrorMessage) {
                    writeLogFile(msgType, message)
                }

                MyApplication.getInstance().applicationContext
                Toast.makeText(context, message,
                    Toast.LENGTH_LONG).show()

            } catch (e: Exception) {
                writeLogFile("Utils","Exception in Utils:showToast: ${e.localizedMessage}")
            }

    }


    companion object {

        var BASE_URL : String = "https://backend.example/api/"
        var AFF_ID = "-1"
        const val COL_SEPARATOR = '^'
        // the placeholder MAC address that Android 6 and later return to apps
        private const val NO_MAC = "02:00:00:00:00:00"
        /**
         * Shared by all instances. An empty value means not yet loaded, and getDeviceID fills it
         * from preferences first.
         */
        var DEVICE_ID = ""
        const val PermissionRequestCode = 100
        // verbal messages to speak, keyed by "msgKey:language"
        val syncedVerbalMessages = ConcurrentHashMap<String, IVOMessageToSpeak>()
        var appRefreshFirstTime = true
    }

    /**
     * @param context
     * @return
     * Returns the unique identifier for the device
     */
    fun getDeviceID(context: Context?): String {

        // Preferences are read only while the cached id is empty, so a fallback value held in
        // memory is not replaced from preferences.
        if(DEVICE_ID == "") {
            DEVICE_ID = MyApplication.getInstance().sharedPrefManager.deviceID
        }

        // The fallback id, the text "null" and the MAC that Android 6 and later give every app
        // count as no id, so the lookup runs again.
        if(DEVICE_ID != "" && DEVICE_ID != "123123123123123" && DEVICE_ID != "null" && DEVICE_ID != NO_MAC){
            return DEVICE_ID
        }

        // With a null context and no usable cached id, the current value is returned unchanged,
        // which may be empty or the fallback.
        if(context != null) {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val wifiManager: WifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The telephony id is tried first; if the read is denied or fails, the error is logged
            // and the id is left empty.
            DEVICE_ID = try {
                tm.deviceId
            } catch (e: Exception) {
                writeLogFile("Utils","Exception in Utils:getDeviceID: ${e.localizedMessage}")
                ""
            }


            if (DEVICE_ID == "") {
                // From Android 10 on, ANDROID_ID is used directly and is not saved to preferences
                // here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    DEVICE_ID = Settings.Secure.getString(
                        context.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )
                } else {
                    try {
                        // Before Android 10, a real Wi-Fi MAC is preferred and saved. Otherwise
                        // ANDROID_ID is used without being saved, so a later start repeats the
                        // lookup.
                        if (wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().macAddress != NO_MAC) {
                            val wInfo: WifiInfo = wifiManager.getConnectionInfo()
                            DEVICE_ID = wInfo.macAddress
                            MyApplication.getInstance().sharedPrefManager.saveDeviceID(
                                DEVICE_ID
                            )
                        } else {
                            DEVICE_ID = Settings.Secure.getString(
                                context.contentResolver,
                                Settings.Secure.ANDROID_ID
                            )
                        }
                    } catch (ex: Exception) {
                        writeLogFile("Utils","Exception in Utils:getDeviceID: ${ex.localizedMessage}")
                        // Any failure sets the fixed fallback id, which the check above treats as
                        // missing, so the next call tries the lookup again.
                        DEVICE_ID = "123123123123123"
                    }
                }
            } else {
                // A telephony id is saved, so later calls return it from the cache without
                // touching system services.
                MyApplication.getInstance().sharedPrefManager.saveDeviceID(DEVICE_ID)
            }
        }
        return DEVICE_ID
    }

    /**
     * method returns device model and manufacturer name
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The maker is not repeated when the model already begins with it: maker "acme" with model
        // "Acme X1" gives "Acme X1", and with model "X1" gives "Acme X1".
        return if (model.lowercase(Locale.ROOT).startsWith(manufacturer.lowercase(Locale.ROOT))) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    /**
     * method to get screen size, returned as Size(heightPixels, widthPixels)
     * @param activity
     * @return
     */
    fun getScreenWidthHeight(activity: Activity): Size {
        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later, the real metrics cover the full display. Older versions use
            // getMetrics, which can leave out system decorations. A null display leaves every
            // metric at zero.
            activity.display?.getRealMetrics(metrics)
        } else {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getMetrics(metrics)
        }
        // Height goes into Size's width slot and width into its height slot, so callers read
        // .width for height and .height for width.
        return Size(metrics.heightPixels,metrics.widthPixels)
    }

    /**
     * method to get device orientation
     */
     fun getDeviceOrientation(activity: Activity): Int {
        // Returns one of the Configuration.ORIENTATION_* constants.
        return  activity.resources.configuration.orientation

    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged; empty input is returned
     * as is.
     */
    private fun capitalize(str: String): String {
        if (str.isEmpty()) {
            return str
        }
        val first = str[0]
        return if (Character.isUpperCase(first)) {
            str
        } else {
            Character.toUpperCase(first).toString() + str.substring(1)
        }
    }

    /**
     * Method to convert bitmap to base64 string
     * @param bitmap bitmap that needs to be converted
     * @return base64 string representation of input bitmap
     */
    fun convertBitmapToBase64(bitmap: Bitmap): String {
        try {
            val outputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument is ignored. NO_WRAP keeps the encoded
            // string on one line.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            val byteArray: ByteArray = outputStream.toByteArray()
            return Base64.encodeToString(byteArray, Base64.NO_WRAP)
        } catch (e:Exception){
            writeLogFile("Utils","Exception in Utils:convertBitmapToBase64: ${e.localizedMessage}")
        }
        return ""
    }

    /**
     * Method to decode and convert base64 image to bitmap
     * @param base64ToConvert base64 string representation of bitmap
     * @return returns decoded bitmap
     */
    fun convertBase64ToBitmap(base64ToConvert: String): Bitmap {
        // There is no try here, so malformed Base64 makes decode throw IllegalArgumentException to
        // the caller.
        val decodedString: ByteArray = Base64.decode(base64ToConvert, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
    }

    /**
     * @return
     * Returns the current time in MM/dd HH:mm:ss.SSS
     */
    fun getHHMMSSms(): String {
        // Every field comes from the same Calendar snapshot and is zero-padded: two digits each,
        // and three for milliseconds.
        val c = Calendar.getInstance(Locale.US)
        val month= String.format(Locale.US, "%1\$tm", c)
        val day= String.format(Locale.US, "%1\$td", c)
        val hour= String.format(Locale.US, "%1\$tH", c)
        val minute= String.format(Locale.US, "%1\$tM", c)
        val second= String.format(Locale.US, "%1\$tS", c)
        val millis= String.format(Locale.US, "%1\$tL", c)

        return "$month/$day $hour:$minute:$second.$millis"
    }

    /**
     * @return
     * Returns the current time plus secondsToAdd in dd/M/yyyy HH:mm:ss
     */
    fun currentDateTime(secondsToAdd : Int): String {
        var currentDate = Date()
        // A zero or negative offset gives the current time; only positive seconds are added.
        if (secondsToAdd > 0) {

            val cal = Calendar.getInstance()
            cal.time = Date()
            cal.add(Calendar.SECOND, secondsToAdd)
            currentDate = cal.time
        }

        // "HH" is the 24-hour clock: 300 at 14:00:00 gives "…14:05:00".
        return SimpleDateFormat("dd/M/yyyy HH:mm:ss", Locale.US).format(currentDate)

    }

    /**
     * @return time difference between now and the input time: whole hours within the day,
     * or the seconds beyond those whole hours when timeNeededInSeconds is set
     */
    @Throws(ParseException::class)
    fun getTimeDiffFromNow(startDateTime: String, timeNeededInSeconds : Boolean): Long {
        // An empty start time falls back to the last face save time from preferences. A string in
        // another format throws ParseException to the caller.
        var sdf = SimpleDateFormat("dd/M/yyyy HH:mm:ss", Locale.US)
        var referenceDate = sdf.parse(if(startDateTime == "") MyApplication.getInstance().sharedPrefManager.dateTime else startDateTime)
        // Now is formatted and parsed back, which drops milliseconds, so both sides have
        // whole-second precision.
        var currentMillis = sdf.parse(currentDateTime(0)).time

        var diff: Long = currentMillis - referenceDate!!.time
        val hourMillis: Long = 1000L * 60 * 60
        // Example: a difference of 26 h 30 min 15 s leaves 2 h 30 min 15 s within the day, so
        // hours is 2 and the seconds result is 30*60+15 = 1815. A start time in the future gives
        // negative values, because % keeps the sign.
        val dayRemainder: Long = diff % (24 * hourMillis)
        val hours: Long = dayRemainder / hourMillis
        val hourRemainder: Long = dayRemainder % hourMillis

        return if (timeNeededInSeconds) {
            TimeUnit.MILLISECONDS.toSeconds(hourRemainder)
        } else hours

    }

    /**
     * checking runtime permission for requested features
     * @param context
     * @return
     */
    fun checkPermission(context: Context): Boolean {
        // Location counts as granted when either fine or coarse is granted; camera, phone state
        // and external-storage writing are each required as well.
        val fineLocation =
            ContextCompat.checkSelfPermission(
                MyApplication.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        val coarseLocation =
            ContextCompat.checkSelfPermission(
                MyApplication.getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        val cameraResult = ContextCompat.checkSelfPermission(
            MyApplication.getContext(),
            Manifest.permission.CAMERA
        )
        val phoneStateResult =
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
        val writeLogPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return ((fineLocation == PackageManager.PERMISSION_GRANTED || coarseLocation == PackageManager.PERMISSION_GRANTED)
                && cameraResult == PackageManager.PERMISSION_GRANTED
                && phoneStateResult == PackageManager.PERMISSION_GRANTED
                && writeLogPermission == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * requesting runtime permissions for the needed features
     * @param activity
     * @param permsRequestCode
     */
    fun requestPermission(activity: Activity, permsRequestCode : Int) {
        // The outcome arrives in the activity's onRequestPermissionsResult together with
        // permsRequestCode, such as the companion's PermissionRequestCode.
        ActivityCompat.requestPermissions(activity,
            arrayOf( Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), permsRequestCode)
    }

}
