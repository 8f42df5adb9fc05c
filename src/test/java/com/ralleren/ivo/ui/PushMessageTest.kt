/*
 * Tests WebSocket reconnection and closing, and what DetectorActivity does with pushed message
 * types, against the back-office host. ready launches the set-up activity and waits until the
 * socket is connected, faces are pulled and no refresh is running, so pushes reach a settled
 * activity. push builds a message and sends it over this device's socket; count gives how many
 * requests the back office recorded for an endpoint, and each test compares counts before and
 * after an action.
 */
package com.ralleren.ivo.ui

import com.ralleren.ivo.host.AppHost
import com.ralleren.ivo.host.backoffice.BackOffice
import com.ralleren.ivo.services.websocket.WebSocketManager
import java.util.Locale
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech

/** The WebSocket, and what DetectorActivity.onMessage does with each message type. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    private val bo = AppHost.backOffice
    private val id = AppHost.DEVICE_ID
    private fun count(ep: String) = bo.requests(ep).size
    /**
     * data null gives a message without CustomData.
     */
    private fun push(type: String, message: String = "", data: Map<String, Any>? = null) = bo.push(id, BackOffice.message(type, message, data))
    private fun ready() = AppHost.launchSetUp().also { a ->
        assertTrue(AppHost.run(15000) { bo.connected(id) && a.facesPulledFromBackOffice && !a.isRefreshFacesInProgress })
    }

    /** The socket is at BASE_URL/ws/<device id>; a ping unanswered on a dead connection makes the app reconnect. */
    @Test
    fun reconnectsAfterAnUnansweredPing() {
        ready()
        // Counts the ping echoes WebSocketManager logs under its tag.
        fun echoes() = ShadowLog.getLogsForTag("WebSocketManager").count { it.msg == "Message Received: PING_ECHO_RESP" }
        val connects = count("ws/$id")
        // After the break a new ws request must connect, pings must be echoed again, and a push
        // over the new socket must lead to a faces request.
        bo.breakSocket(id)
        assertTrue(AppHost.run(25000) { count("ws/$id") > connects && bo.connected(id) })
        val echoed = echoes()
        assertTrue(AppHost.run(7000) { echoes() > echoed })
        val faces = count("riderfaces/vehicle")
        push("IVOFetchRiderFaces")
        assertTrue(AppHost.run(8000) { count("riderfaces/vehicle") > faces })
    }

    /** A ping answered late on a socket still open: the app drops that socket and opens one new one. close() ends the socket with 1001, for good. */
    @Test
    fun lateEchoReplacesTheSocketAndCloseEndsIt() {
        ready()
        val connects = count("ws/$id")
        // The muted socket stays open but stops answering; the app must open a new socket and drop
        // the muted one.
        val stalled = bo.muteSocket(id)!!
        assertTrue(AppHost.run(25000) { count("ws/$id") > connects && bo.connected(id) })
        assertTrue(AppHost.run(3000) { stalled !in bo.openSockets })
        assertTrue(bo.connected(id))
        WebSocketManager.close()
        // The back office records close code 1001, and no new connection appears within the next 8
        // s.
        assertTrue(AppHost.run(5000) { 1001 in bo.closeCodes && !bo.connected(id) })
        assertFalse(AppHost.run(8000) { bo.connected(id) })
    }

    @Test
    fun riderAndDeviceMessagesTakeEffect() {
        val activity = ready()
        val faces = count("riderfaces/vehicle")
        push("RemoveIVORiderFaces", "Trip cancelled") // no CustomData: logged, nothing removed
        push("RemoveIVORiderFaces", "Trip cancelled", mapOf("riderid" to "R001", "programid" to 1, "confirmationno" to "1001"))
        assertTrue(AppHost.run(8000) { count("riderfaces/vehicle") > faces && !activity.isRefreshFacesInProgress })
        assertTrue(ShadowLog.getLogsForTag("PushMessage").any { "onMessage:RemoveIVORiderFaces" in it.msg })
        // Exactly one removal of R001 is logged, so the push without CustomData removed nothing.
        assertEquals(1, ShadowLog.getLogsForTag("RiderRecords").count { it.msg.startsWith("Rider removed:") && "R001" in it.msg })

        push("ResetCache")
        assertTrue(AppHost.run(5000) { "Cache Reset successful.!" in AppHost.toasts() })
        assertTrue(activity.riderListFromBackOffice.isEmpty())
        // After ResetCache the activity starts DetectorActivity again.
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(DetectorActivity::class.java.name, restart.component!!.className)

        val handshakes = count("handshake")
        push("DeviceActivated", "Activated")
        assertTrue(AppHost.run(8000) { count("handshake") > handshakes && "Activated" in AppHost.spoken() })
    }

    @Test
    fun announcementsAndDropNear() {
        ready()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val seen = bo.statusUpdates.size; val reports = ArrayList<Long>() // arrival times
        // Adds one arrival time for each status update not yet recorded, so reports holds the time
        // each update was first seen.
        fun track() = repeat(bo.statusUpdates.size - seen - reports.size) { reports += System.currentTimeMillis() }
        push("DropNear", "Next stop soon")
        push("Unheard", "Nobody says this")
        push("AudioAnnouncement", "Buenos dias", mapOf("Lang" to "es"))
        assertTrue(AppHost.run(6000) { track(); "Buenos dias" in AppHost.spoken() && tts.currentLanguage == Locale("spa", "MEX") })
        push("AudioAnnouncement", "Good morning") // no CustomData: the app's language
        assertTrue(AppHost.run(6000) { track(); "Good morning" in AppHost.spoken() && tts.currentLanguage == Locale.US })
        assertTrue("Next stop soon" in AppHost.spoken())
        assertFalse("Nobody says this" in AppHost.spoken())
        // Passes once two recorded status updates arrived between 9 and 11 s apart.
        assertTrue(AppHost.run(14000) { track(); reports.any { a -> reports.any { it - a in 9000..11000 } } })
    }
}
