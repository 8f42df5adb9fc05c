/*
 * Drives DetectorActivity's dialogs: the vehicle-number dialog at launch, the add-face dialog
 * opened by a three-tap gesture, the password and Settings dialogs, and the eye and head fields
 * that face sampling reads. Each test launches the activity through AppHost, types into and taps
 * views of the open dialog with AppHost.type and AppHost.tap, then checks the shared preferences,
 * the back office's recorded requests and registered faces, the Room rider faces, and snackbar and
 * toast texts. The back office and preferences are shared between tests, so the add-rider test
 * puts the back office's faces back in a finally block.
 */
package com.ralleren.ivo.ui

import android.graphics.BitmapFactory
import android.graphics.RectF
import android.view.View
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.Affiliate
import com.ralleren.ivo.classes.FaceSample
import com.ralleren.ivo.enumuration.FaceDirection
import com.ralleren.ivo.host.AppHost
import com.ralleren.ivo.host.CameraStandIn
import com.ralleren.ivo.room.AppDataBase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ralleren.ivo.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * A getter rather than a stored value, so each use asks MyApplication.getInstance() again and
     * reads the instance current in that test.
     */
    private val prefs get() = MyApplication.getInstance().sharedPrefManager

    /**
     * Polls for up to 3 s until the text appears among the texts AppHost finds under the window's
     * decor view; it returns false on timeout instead of failing, so callers wrap it in
     * assertTrue.
     */
    private fun snack(a: DetectorActivity, text: String) = AppHost.run(3000) { text in AppHost.texts(a.window.decorView) }

    /**
     * A dialog is recognised by one view it holds, for example et_password for the password dialog
     * and et_vehicle_val for Settings; false if no dialog shows it within 3 s.
     */
    private fun opens(id: Int) = AppHost.run(3000) { AppHost.dialog()?.findViewById<View>(id) != null }

    /**
     * Reads the current text of a field in the open dialog; throws if no dialog is open.
     */
    private fun field(id: Int) = AppHost.dialog()!!.findViewById<android.widget.TextView>(id).text.toString()

    /**
     * Three clicks in a row, the gesture that opens the admin and add-rider areas.
     */
    private fun threeTaps(a: DetectorActivity, id: Int) = repeat(3) { a.findViewById<View>(id).performClick() }

    /**
     * runBlocking waits for the DAO's suspend query and returns every rider face stored in Room.
     */
    private fun riderFaces() = runBlocking { AppDataBase.getInstance(MyApplication.getContext()).riderFaceDao().getAllRiderFaces() }

    /** Opens Settings as the operator does: three taps on the admin area, then the password the handshake set. */
    private fun openSettings(a: DetectorActivity) {
        // The typed password is compared with the one the handshake stored, so the dialog is
        // opened only once that value has arrived, within 10 s.
        assertTrue(AppHost.run(10000) { prefs.getSettingPassword() == "2468" })
        threeTaps(a, R.id.rl_activate_admin)
        assertTrue(opens(R.id.et_password))
        AppHost.type(R.id.et_password, "2468")
        AppHost.tap(R.id.dialog_password_btn_ok)
        // With the right password the Settings dialog replaces the password dialog.
        assertTrue(opens(R.id.et_vehicle_val))
    }

    /** An empty vehicle number is refused; a number is saved and the handshake follows with it. */
    @Test
    fun vehicleDialogSavesNumberThenHandshakes() {
        // An affiliate is saved before launch, and the test then expects the vehicle-number dialog
        // to open.
        prefs.saveAffiliate(Affiliate("Fjord Transit", "101", true, "101"))
        val a = AppHost.launch()
        assertTrue(opens(R.id.et_Vehicle_Number))
        // OK with the field empty shows a snackbar and saves nothing, so the vehicle stays empty.
        AppHost.tap(R.id.dialog_vehicle_info_btn_ok)
        assertTrue(snack(a, "You must enter vehicle number"))
        assertEquals("", prefs.vehicle)
        // Handshakes counted so far are skipped with drop(asked), so only a handshake sent after
        // saving V200 can pass the check.
        val asked = AppHost.backOffice.requests("handshake").size
        AppHost.type(R.id.et_Vehicle_Number, "V200")
        AppHost.tap(R.id.dialog_vehicle_info_btn_ok)
        assertEquals("V200", prefs.vehicle)
        assertNull(AppHost.dialog())
        assertTrue(AppHost.run(10000) { AppHost.backOffice.requests("handshake").drop(asked).any { "V200" in it } })
    }

    /** Three taps on the add-rider area, the next face opens the add-face dialog; Add registers it and keeps it. */
    @Test
    fun addRiderGestureRegistersNextFace() {
        // R003 is removed first, so the face added below is a new registration in the back office.
        AppHost.backOffice.registeredFaces.remove("R003")
        val a = AppHost.launchSetUp()
        assertTrue(AppHost.run(20000) { a.facesPulledFromBackOffice })
        // Three taps arm registration (isRegisterNewFace); frames are then shown until the
        // add-face dialog opens, and both flags must be cleared by then, so one gesture is used up
        // by one face.
        fun nextFaceOpensDialog(picture: String): Boolean {
            threeTaps(a, R.id.rl_add_rider)
            assertTrue(AppHost.run(5000) { a.isRegisterNewFace })
            // show is called on every poll, so frames keep coming; opens is checked only after
            // show returns true.
            return AppHost.run(10000) { CameraStandIn.show(File(AppHost.samples, picture)) && opens(R.id.et_rider_id) } &&
                !a.isRegisterNewFace && !a.addPending
        }
        try {
            assertTrue(nextFaceOpensDialog("unknown_face.png"))
            // Add checks the name, the rider id and the program id in turn.
            for ((id, text, refusal) in listOf(Triple(R.id.et_face_name, "Peter Lund", "Enter name"),
                    Triple(R.id.et_rider_id, "R003", "Enter Rider ID"), Triple(R.id.et_prog_id, "1", "Enter Program ID"))) {
                AppHost.tap(R.id.btnSave)
                assertEquals(refusal, AppHost.toasts().last())
                AppHost.type(id, text)
            }
            // With all three fields filled the dialog closes, and the face reaches the back
            // office, Room and the activity's rider list with an embedding.
            AppHost.tap(R.id.btnSave)
            assertNull(AppHost.dialog())
            assertTrue(AppHost.run(10000) { AppHost.backOffice.registeredFaces.containsKey("R003") && riderFaces().any { it.faceId == "R003" } })
            assertTrue(a.riderListFromBackOffice.any { it.riderId == "R003" && it.riderName == "Peter Lund" && it.embedding != null })
            // Cancel closes the dialog.
            assertTrue(nextFaceOpensDialog("rider_R001.png"))
            AppHost.tap(R.id.btnCancel)
            assertNull(AppHost.dialog())
        } finally {
            // Runs even when an assertion fails, so other tests start from the back office's usual
            // faces.
            AppHost.backOffice.resetFaces()
        }
    }

    /** Three taps and the password open Settings; each field, the switches and the affiliate row; reset forgets every rider. */
    @Test
    fun settingsSaveFieldsAndResetFaces() {
        val a = AppHost.launchSetUp()
        // Waits until faces are stored and listed, so the reset below has something to remove.
        assertTrue(AppHost.run(20000) { riderFaces().isNotEmpty() && a.riderListFromBackOffice.isNotEmpty() })
        openSettings(a)
        val url = "https://ivo.example/api/"
        // All five values are in range, unlike those in the refusal test below.
        for ((id, text) in listOf(R.id.et_vehicle_val to "V200", R.id.et_Face_val to "0.8", R.id.et_head_size_val to "60",
                R.id.et_sample_time_val to "3", R.id.et_server_url_val to url)) AppHost.type(id, text)
        AppHost.tap(R.id.dialog_setting_btn_ok)
        assertEquals(listOf("V200", "0.8", "60", "3", url), listOf(prefs.vehicle, prefs.faceIndex, prefs.headSize, prefs.sampleTime, prefs.sDHSUrl))
        assertTrue(snack(a, "Base Url Saved successfully !!"))
        // The switches are read before tapping, so each tap is checked as flipping whatever was
        // saved.
        val admin = prefs.adminMode
        val sync = prefs.enableFaceDataSync
        AppHost.tap(R.id.admin_switch_mode)
        AppHost.tap(R.id.fetch_switch_mode)
        assertEquals(!admin, prefs.adminMode)
        assertEquals(!sync, prefs.enableFaceDataSync)
        // The affiliate row opens the font-selection dialog; cancelling it brings Settings back.
        AppHost.tap(R.id.tv_affiliate)
        assertTrue(opens(R.id.rg_dfs_fontSelection))
        AppHost.tap(R.id.btn_cancel)
        assertTrue(opens(R.id.et_vehicle_val))
        // Reset clears Room, the rider list and the recognised riders.
        AppHost.tap(R.id.dialog_setting_reset_faces)
        assertTrue(snack(a, "All faces removed successfully!"))
        assertTrue(AppHost.run(5000) { riderFaces().isEmpty() })
        assertTrue(a.riderListFromBackOffice.isEmpty() && a.recognizedRiders.isEmpty())
        AppHost.tap(R.id.dialog_setting_btn_cancel)
        assertNull(AppHost.dialog())
    }

    /** Settings branches: empty and wrong passwords are refused; empty or out-of-range fields are not saved. */
    @Test
    fun passwordAndSettingsRefuseBadInput() {
        val a = AppHost.launchSetUp()
        assertTrue(AppHost.run(10000) { prefs.getSettingPassword() == "2468" })
        threeTaps(a, R.id.rl_activate_admin)
        assertTrue(opens(R.id.et_password))
        // OK with no password and then with a wrong one each gives its own snackbar, and Cancel
        // closes the dialog.
        AppHost.tap(R.id.dialog_password_btn_ok)
        assertTrue(snack(a, "Please enter password"))
        AppHost.type(R.id.et_password, "123456")
        AppHost.tap(R.id.dialog_password_btn_ok)
        assertTrue(snack(a, "Password not matching.."))
        AppHost.tap(R.id.dialog_password_btn_cancel)
        assertNull(AppHost.dialog())
        openSettings(a)
        // Saved values are kept to show that refused saves change none of them.
        val saved = listOf(prefs.vehicle, prefs.faceIndex, prefs.headSize, prefs.sampleTime, prefs.sDHSUrl)
        val ids = listOf(R.id.et_vehicle_val, R.id.et_Face_val, R.id.et_head_size_val, R.id.et_sample_time_val, R.id.et_server_url_val)
        // With every field empty only the Base Url snackbar is checked, and no value is saved.
        ids.forEach { AppHost.type(it, "") }
        AppHost.tap(R.id.dialog_setting_btn_ok)
        assertTrue(snack(a, "You must enter Base Url !!"))
        assertEquals(saved, listOf(prefs.vehicle, prefs.faceIndex, prefs.headSize, prefs.sampleTime, prefs.sDHSUrl))
        // Out-of-range values are refused and the field is put back to the saved value.
        for ((id, text) in ids.drop(1).zip(listOf("1.5", "49", "11", "http://ivo.example/api/"))) AppHost.type(id, text)
        AppHost.tap(R.id.dialog_setting_btn_ok)
        assertTrue(snack(a, "Invalid Base URL!! It should start with https://"))
        assertEquals(saved.drop(1), listOf(prefs.faceIndex, prefs.headSize, prefs.sampleTime, prefs.sDHSUrl))
        // Only the three numeric fields are checked for being put back; the URL field is not.
        assertEquals(listOf(prefs.faceIndex, prefs.headSize, prefs.sampleTime), ids.drop(1).take(3).map { field(it) })
    }

    /** The eye and head values typed are saved, and face sampling takes the head value as its pose limit. */
    @Test
    fun eyeAndHeadFieldsAreSavedAndUsedBySampling() {
        val a = AppHost.launchSetUp()
        val picture = File(AppHost.samples, "rider_R001.png").inputStream().use { BitmapFactory.decodeStream(it) }
        // ML Kit detects faces in the rider picture and the first one found is used.
        val face = FaceDetection.getClient(FaceDetectorOptions.Builder().build()).process(InputImage.fromBitmap(picture, 0)).result!![0]
        // Each call builds a new FaceSample with one front sample and returns its best sample, so
        // earlier calls leave nothing behind.
        fun sample() = FaceSample().apply { addSample(face, picture, FaceDirection.FRONT, RectF()) }.bestSample
        // Setting the text alone saves the preferences, with no button tapped.
        a.findViewById<android.widget.EditText>(R.id.et_eye_value).setText("0.9")
        a.findViewById<android.widget.EditText>(R.id.et_head_value).setText("100")
        assertEquals("0.9" to "100", prefs.eyeValue to prefs.headValue)
        // With head value 100 the sample yields no best sample; with 20 it yields one.
        assertNull(sample())
        a.findViewById<android.widget.EditText>(R.id.et_head_value).setText("20")
        assertNotNull(sample())
    }
}
