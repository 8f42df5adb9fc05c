/*
 * Drives DetectorActivity's start-up against the back office that AppHost holds, checking each job
 * end to end. It covers the affiliate and vehicle dialogs of a first run, the handshake's settings
 * and schedulers, and the activation state. It also covers error retries, rider faces in the list
 * and in the Room cache, status updates, and face registration. Tests that change back-office
 * settings or flags restore them in finally, since that back office outlives a single test.
 */
package com.ralleren.ivo.ui

import android.graphics.BitmapFactory
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.Affiliate
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.host.AppHost
import com.ralleren.ivo.host.AppHost.DEVICE_ID
import com.ralleren.ivo.room.AppDataBase
import com.ralleren.ivo.utils.Utils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ralleren.ivo.R
import java.io.File
import java.time.Duration

/** The back-office jobs (first run, vehicle, handshake, faces, status update, the register call), from DetectorActivity's start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackOfficeTest {
    private val bo = AppHost.backOffice
    /**
     * A getter rather than a stored value, so each use reads the application of the running test.
     */
    private val app get() = MyApplication.getInstance()
    private lateinit var activity: DetectorActivity

    // Each test starts on a device never set up and leaves it so, its activity ended: the view model goes
    // with it, so the activity's timers call the back office no more.
    @Before
    fun reset() = app.sharedPrefManager.clear()

    @After
    fun close() {
        // Skipped when the test failed before launching. Nothing else ends the activity, so its
        // lifecycle is driven by hand.
        if (::activity.isInitialized) with(InstrumentationRegistry.getInstrumentation()) {
            callActivityOnPause(activity); callActivityOnStop(activity); callActivityOnDestroy(activity)
        }
        reset()
    }

    /**
     * True once the current dialog contains the view, waiting up to 10 s.
     */
    private fun shows(id: Int) = AppHost.run(10000) { AppHost.dialog()?.findViewById<View>(id) != null }
    private fun toast(text: String) = AppHost.run(10000) { AppHost.toasts().any { text in it } }
    private fun inService(vehicle: String = "V100", driver: String = "Kari Nordmann") =
        AppHost.run(20000) { "Vehicle $vehicle with driver $driver is now in service." in AppHost.spoken() }
    private fun status() = activity.findViewById<TextView>(R.id.tv_status)
    /**
     * Advances the main looper's clock by 5 s and runs whatever falls due, such as a handshake
     * retry.
     */
    private fun retryDelay() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    /** No affiliate saved -> affiliates fetched -> affiliate dialog -> choice saved -> vehicle dialog. */
    @Test
    fun firstRunAffiliateChosenThenVehicleAsked() {
        // Counts earlier requests, so only this launch's affiliate request is checked.
        val asked = bo.requests("affiliates").size
        activity = AppHost.launch()
        assertTrue(shows(R.id.rg_dfs_fontSelection))
        // With no affiliate saved, the first fetch goes out with AffiliateID=-1.
        assertTrue("AffiliateID=-1" in bo.requests("affiliates").drop(asked))
        AppHost.chooseAffiliate("Fjord Transit West")
        assertEquals("102", app.sharedPrefManager.selectedAffiliate.affiliateID)
        assertTrue(shows(R.id.et_Vehicle_Number))
    }

    /** A vehicle number typed -> saved -> handshake sent for it; -7 (unknown vehicle) shows its message and asks again. */
    @Test
    fun vehicleSavedAndHandshakeSent() {
        // A saved affiliate skips the affiliate dialog, so the vehicle dialog comes first.
        app.sharedPrefManager.saveAffiliate(Affiliate("Fjord Transit", "101", true, "101"))
        val sent = bo.requests("handshake").size
        activity = AppHost.launch()
        assertTrue(shows(R.id.et_Vehicle_Number))
        AppHost.type(R.id.et_Vehicle_Number, "V999")
        AppHost.tap(R.id.dialog_vehicle_info_btn_ok)
        // The number is saved when OK is tapped, even though the back office then refuses it.
        assertEquals("V999", app.sharedPrefManager.vehicle)
        assertTrue(toast("Vehicle V999 is not known to the back office."))
        assertTrue(bo.requests("handshake").drop(sent).any { "\"VehNo\":\"V999\"" in it })
        // After the refusal, the vehicle dialog is shown again for a new number.
        assertTrue(shows(R.id.et_Vehicle_Number))
        AppHost.type(R.id.et_Vehicle_Number, "V200")
        AppHost.tap(R.id.dialog_vehicle_info_btn_ok)
        // A known vehicle goes into service with its own driver.
        assertTrue(inService("V200", "Ola Hansen"))
    }

    /** Handshake: settings, timers and passwords taken over (the stored server URL before the handshake's), greeting, socket, schedulers. */
    @Test
    fun handshakeAppliesSettingsAndStartsSchedulers() {
        val url = bo.setting("SDHSAPIURL", bo.url.replace("127.0.0.1", "localhost"))
        val timer = bo.setting("IVOAppStatusUpdateTimer", "45")
        val statuses = bo.statusUpdates.size
        val fetches = bo.requests("riderfaces/vehicle").size
        try {
            activity = AppHost.launchSetUp()
            assertTrue(inService())
            with(app.utils) {
                assertEquals(listOf("2468", "1357", "45", "5"), listOf(IVOPassword, sdLogsPassword, "$IVOAppStatusUpdateTimer", "$TripListRefreshTime"))
            }
            assertEquals("2468", app.sharedPrefManager.getSettingPassword())
            assertEquals(bo.url, Utils.BASE_URL)
            assertEquals(View.GONE, status().visibility)
            // The WebSocket registers under the device id.
            assertTrue(bo.awaitSocket(DEVICE_ID))
            // Both schedulers have fired at least once since the handshake.
            assertTrue(AppHost.run(10000) { bo.statusUpdates.size > statuses && bo.requests("riderfaces/vehicle").size > fetches })
        } finally {
            bo.setting("SDHSAPIURL", url); bo.setting("IVOAppStatusUpdateTimer", timer)
        }
    }

    /** A device waiting for activation shows and speaks its state in tv_status. */
    @Test
    fun activationRequiredIsShown() {
        bo.setActivationRequired(DEVICE_ID, true)
        try {
            activity = AppHost.launchSetUp()
            assertTrue(AppHost.run(10000) { status().visibility == View.VISIBLE })
            // The text puts the device id on a line of its own after the state.
            assertEquals("This device is waiting for activation.\nIMEI: $DEVICE_ID", status().text.toString())
            assertTrue(AppHost.run(5000) { "This device is waiting for activation." in AppHost.spoken() })
        } finally {
            bo.setActivationRequired(DEVICE_ID, false)
        }
    }

    /** Handshake errors: a back-office error answer, then an unreachable back office: each shown, the handshake retried until it answers. */
    @Test
    fun handshakeErrorsShownAndRetried() {
        // Only the next handshake fails with HTTP 500, so later retries reach the back office.
        bo.failNext("handshake", 500)
        activity = AppHost.launchSetUp()
        assertTrue(toast("Error in HandShakeAPI :HTTP 500"))
        // With the server down, the retry fails to connect. restart runs in finally, so later
        // tests find the server up.
        bo.shutdown()
        try {
            retryDelay()
            assertTrue(toast("Error in HandShakeAPI :Failed to connect"))
        } finally {
            bo.restart()
        }
        // A further retry after the restart reaches the back office.
        retryDelay()
        assertTrue(inService())
    }

    /** The vehicle's riders' faces, then (first run, face sync on) all by index: decoded, embedded, listed, cached in Room. */
    @Test
    fun riderFacesListedAndCached() {
        val dao = AppDataBase.getInstance(app).riderFaceDao()
        // Empties the cache, so the three rows counted below come from this launch.
        runBlocking { dao.deleteAllRiderFaces() }
        activity = AppHost.launchSetUp()
        val riders = activity.riderListFromBackOffice
        // facesPulledFromBackOffice alone is not enough; the list must also hold all three riders.
        assertTrue(AppHost.run(25000) { activity.facesPulledFromBackOffice && riders.size == 3 })
        // Read under the list's lock, as the view model and the fetch change the list from other
        // threads.
        assertEquals(listOf("R001/1001", "R002/1002", "R003/1003"), synchronized(riders) { riders.map { it.riderId + "/" + it.confirmationNo }.sorted() })
        assertTrue(riders.all { it.embedding != null })
        // Cached rows store embeddings as text starting with '['. The test waits until all three
        // writes have landed.
        assertTrue(AppHost.run(5000) { runBlocking { dao.getAllRiderFaces() }.count { it.faceEmbeddings.startsWith("[") } == 3 })
    }

    /** The view model keeps the rider list and the Room cache in step: a rider registered twice, then one registered and removed. */
    @Test
    fun registerAndRemoveKeepListAndCacheInStep() {
        // With face sync off, no index-based fetch adds riders or cache rows during the test.
        app.sharedPrefManager.setEnableFaceDataSync(false)
        activity = AppHost.launchSetUp()
        val dao = AppDataBase.getInstance(app).riderFaceDao()
        fun rider(id: String, name: String) = FaceRecognition(id, name, "face of $name", 1f, RectF()).apply { programId = "7" }
        fun listed(id: String) = synchronized(activity.riderListFromBackOffice) { activity.riderListFromBackOffice.filter { it.riderId == id }.map { it.riderName } }
        with(activity.viewModel) {
            // The second R777 replaces the first, since both share rider id, program id and the
            // empty confirmation no.
            register(rider("R777", "Ann")); register(rider("R777", "Bea"))
            // R778 is removed right after it is registered. The cache writes run in order, so the
            // delete follows the insert.
            register(rider("R778", "Cid")); remove(rider("R778", "Cid"))
            register(rider("R779", "Dan"))
        }
        // R779 is written last, so its row shows that every earlier write is done.
        assertTrue(AppHost.run(5000) { runBlocking { dao.get("R779") } != null })
        assertEquals(listOf("Bea"), listed("R777"))
        assertEquals("Bea", runBlocking { dao.get("R777") }?.riderName)
        assertEquals(listOf<String>(), listed("R778"))
        assertEquals(null, runBlocking { dao.get("R778") })
        // No UNIQUE-constraint error was logged, so the two R777 writes did not both insert.
        assertFalse(ShadowLog.getLogsForTag("Utils").any { "UNIQUE" in it.msg })
    }

    /** A status update on its timer, its answer applied (activation shown and cleared, refresh time, app update fetched). */
    @Test
    fun statusUpdateOnItsTimerApplied() {
        val timer = bo.setting("IVOAppStatusUpdateTimer", "2")
        val version = bo.latestVersion
        bo.latestVersion = "10.43"
        try {
            activity = AppHost.launchSetUp()
            assertTrue(inService())
            val sent = bo.statusUpdates.size
            assertTrue(AppHost.run(10000) { bo.statusUpdates.size > sent })
            assertEquals(listOf(DEVICE_ID, "ONLINE"), bo.statusUpdates.last().let { listOf(it["DeviceNum"].asString, it["Status"].asString) })
            bo.setActivationRequired(DEVICE_ID, true)
            bo.setting("IVOTripListRefreshTimeInMins", "7")
            bo.latestVersion = "10.45"
            assertTrue(AppHost.run(10000) { status().visibility == View.VISIBLE })
            assertEquals(7L, app.utils.TripListRefreshTime)
            assertTrue(AppHost.run(10000) { bo.requests("app/IVO-10.45.apk").isNotEmpty() })
            bo.setActivationRequired(DEVICE_ID, false)
            assertTrue(AppHost.run(10000) { status().visibility == View.GONE })
        } finally {
            bo.setting("IVOAppStatusUpdateTimer", timer); bo.setting("IVOTripListRefreshTimeInMins", "5")
            bo.latestVersion = version; bo.setActivationRequired(DEVICE_ID, false)
        }
    }

    /** The register call: the add-face dialog's Add -> registerriderface -> face kept by the back office, listed and cached; an unknown rider refused. */
    @Test
    fun registeredFaceKept() {
        activity = AppHost.launchSetUp()
        // The three fetched riders are listed first, so the newly registered R003 entry can be
        // told apart by its empty confirmation no.
        assertTrue(AppHost.run(25000) { activity.facesPulledFromBackOffice && activity.riderListFromBackOffice.size == 3 })
        val face = File(AppHost.samples, "faces/r003.png").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        fun register(riderId: String) {
            val recognition = FaceRecognition("", "", "", 1f, RectF()).apply { straightFaceBitmap = face }
            // showAddFaceDialog is private, so it is called by reflection.
            DetectorActivity::class.java.getDeclaredMethod("showAddFaceDialog", FaceRecognition::class.java)
                .apply { isAccessible = true }.invoke(activity, recognition)
            AppHost.type(R.id.et_face_name, "Peter Lund")
            AppHost.type(R.id.et_rider_id, riderId)
            AppHost.type(R.id.et_prog_id, "1")
            AppHost.tap(R.id.btnSave)
        }
        register("R003")
        assertTrue(toast("Face registered for Peter Lund."))
        // The back office must have received exactly the Base64 of the face bitmap.
        val sent = app.utils.convertBitmapToBase64(face)
        assertEquals(sent, bo.registeredFaces["R003"])
        assertTrue(synchronized(activity.riderListFromBackOffice) { activity.riderListFromBackOffice.any { it.riderId == "R003" && it.confirmationNo == "" } })
        val dao = AppDataBase.getInstance(app).riderFaceDao()
        // The cache row holds the same Base64 face.
        assertTrue(AppHost.run(5000) { runBlocking { dao.get("R003") }?.riderFace == sent })
        register("R999")
        // A rider id the back office does not know is refused with this message.
        assertTrue(toast("Rider R999 is not known. Please call the office."))
    }
}
