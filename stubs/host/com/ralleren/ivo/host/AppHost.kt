// Host side of a run under Robolectric: grants the app's permissions, points its server-URL setting at the
// back-office stand-in, films through the camera stand-in, plays the operator's taps and typing, and reads the screen.
package com.ralleren.ivo.host

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.Affiliate
import com.ralleren.ivo.host.backoffice.BackOffice
import com.ralleren.ivo.ui.DetectorActivity
import com.ralleren.ivo.ui.GraphicOverlay
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ralleren.ivo.R
import java.io.File
import java.time.Duration

object AppHost {
    val samples = File("stubs/host/samples")
    const val DEVICE_ID = "ivo-tablet-01"

    /** One back office for the JVM: the app builds its Retrofit client once, on the first URL it is given. */
    val backOffice: BackOffice by lazy { BackOffice.start() }

    /** Starts DetectorActivity as the device would, with the camera filming [frames] (0 ms: only what is shown). */
    fun launch(serverUrl: String = backOffice.url, frames: File = samples, frameIntervalMs: Long = 0, framesPerPicture: Int = 1): DetectorActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // The device's own id, which a real device has and Robolectric leaves empty.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        // The device's battery: charging on mains power, as a tablet in a vehicle is.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        MyApplication.getInstance().sharedPrefManager.saveSDHSUrl(serverUrl)
        // Each run has new app folders; FileProvider keeps the roots it found per process, which a new process would not have.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        CameraStandIn.install(frames, frameIntervalMs, framesPerPicture)
        return Robolectric.buildActivity(DetectorActivity::class.java).setup().get()
    }

    /** Starts DetectorActivity on a device already set up for [vehicle] (affiliate and vehicle saved), past the first-run dialogs. */
    fun launchSetUp(vehicle: String = "V100", frameIntervalMs: Long = 0, framesPerPicture: Int = 1): DetectorActivity {
        MyApplication.getInstance().sharedPrefManager.saveAffiliate(Affiliate("Fjord Transit", "101", true, "101"))
        MyApplication.getInstance().sharedPrefManager.saveVehicle(vehicle)
        return launch(frameIntervalMs = frameIntervalMs, framesPerPicture = framesPerPicture)
    }

    /** Runs the main looper in real time for up to [ms], until [until] holds. */
    fun run(ms: Long, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            if (until()) return true
            Thread.sleep(25)
        }
        return until()
    }

    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /** Operator: types [text] into the field [id] of the dialog on top. */
    fun type(id: Int, text: String) = dialog()!!.findViewById<TextView>(id).setText(text)

    /** Operator: taps the view [id] of the dialog on top, or of the activity when no dialog shows. */
    fun tap(id: Int, activity: DetectorActivity = DetectorActivity.detectorActivity) {
        (dialog()?.findViewById<View>(id) ?: activity.findViewById(id)).performClick()
    }

    /** Operator: picks [name] in the affiliate dialog and saves. */
    fun chooseAffiliate(name: String) {
        val group = dialog()!!.findViewById<RadioGroup>(R.id.rg_dfs_fontSelection)
        (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.first { it.text == name }.performClick()
        tap(R.id.btn_save)
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown && view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun toasts(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).shownToasts.map {
        ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }.get(shadowOf(it)).toString()
    }

    fun spoken(): List<String> = ShadowLog.getLogsForTag("messageToSpeak").map { it.msg }

    /** The labels drawn on the overlay: rider names over faces (with the side each is seen from, " - L", if [sides]), "QRC: ..." over read codes. */
    fun labels(activity: DetectorActivity = DetectorActivity.detectorActivity, sides: Boolean = false): List<String> {
        val overlay = activity.findViewById<GraphicOverlay>(R.id.graphic_overlayQRC)
        fun graphics(name: String) = GraphicOverlay::class.java.getDeclaredField(name).apply { isAccessible = true }.get(overlay) as List<*>
        fun recognition(g: Any?) = g!!.javaClass.getDeclaredField("recognition").apply { isAccessible = true }.get(g)
                as com.ralleren.ivo.classes.FaceRecognition?
        return synchronized(graphics("faceGraphics")) {
            graphics("faceGraphics").map { recognition(it)!!.run { riderName + if (sides) " - $recognizedSide" else "" } }
        } +
            synchronized(graphics("qrcGraphics")) { graphics("qrcGraphics").map { "QRC: " + (recognition(it)?.riderName ?: "Bad QRC") } }
    }

    /** What the screen shows, one line a thing. */
    fun screen(activity: DetectorActivity = DetectorActivity.detectorActivity): List<String> =
        texts(activity.window.decorView).map { "screen: $it" } +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.map { "dialog: " + texts(it.window!!.decorView).joinToString(" | ") } +
            labels(activity).map { "label: $it" }

    /** What an app that is sent a content [uri] learns from its provider: the file's name and size. */
    fun provided(uri: Uri): Pair<String, Long> = RuntimeEnvironment.getApplication().contentResolver.query(uri, null, null, null, null)!!
        .use { it.moveToFirst(); it.getString(0) to it.getLong(1) }
}
