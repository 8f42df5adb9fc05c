/*
 * Exercises MyFirebaseMessagingService against a launched, set-up app. It checks that a new token
 * is stored and sent with the next handshake. It also sends a device waiting for activation one
 * message of each type, in sequence. Each message is delivered on a thread that is joined, so its
 * handler has returned before the assertion runs.
 */
package com.ralleren.ivo.services

import android.content.Intent
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.host.AppHost
import java.util.Locale
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech
import ralleren.ivo.R

/** Firebase messages and tokens. */
@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val bo = AppHost.backOffice
    private val id = AppHost.DEVICE_ID
    private val fcm = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    /**
     * True when any FireBaseMessagingService log line contains the text.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("FireBaseMessagingService").any { text in it.msg }
    // Delivered on a worker thread, as the platform does.
    private fun send(vararg data: Pair<String, String>) =
        Thread { fcm.onMessageReceived(RemoteMessage.Builder("ivo@fcm").setData(mapOf(*data)).build()) }.run { start(); join() }

    @Test
    fun newTokenGoesWithTheNextHandshake() {
        // The token is saved before the activity exists, and the handshake at launch must carry
        // it.
        fcm.onNewToken("fcm-token-j16")
        assertEquals("fcm-token-j16", MyApplication.getInstance().sharedPrefManager.fcmRegistrationKey)
        AppHost.launchSetUp()
        assertTrue(AppHost.run(10000) { bo.devices[id]?.PMRegistrationKey == "fcm-token-j16" })
    }

    @Test
    fun messagesActivateAnnounceAndSendLogs() {
        bo.setActivationRequired(id, true)
        try {
            val activity = AppHost.launchSetUp()
            val status = activity.findViewById<TextView>(R.id.tv_status)
            // Waiting for the activation status ensures the handshake is answered before any
            // message is sent.
            assertTrue(AppHost.run(10000) { status.isShown })
            send("MessageType" to "Unheard", "Message" to "not for us")
            // A message of an unknown type is still logged with its text.
            assertTrue(logged("not for us"))
            send("MessageType" to "RemoveIVORiderFaces", "Message" to "Trip cancelled")
            assertTrue(logged(":RemoveIVORiderFaces]")) // no CustomData
            send("MessageType" to "AudioAnnouncement", "Message" to "Buenos dias", "CustomData" to "{\"Lang\":\"es\"}")
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            // The Lang value in CustomData selects the speech language the test expects.
            assertTrue(AppHost.run(6000) { "Buenos dias" in AppHost.spoken() && tts.currentLanguage == Locale("spa", "MEX") })

            // Activation is cleared first, so the handshake that DeviceActivated triggers answers
            // as active and hides tv_status.
            bo.setActivationRequired(id, false)
            val handshakes = bo.requests("handshake").size
            send("MessageType" to "DeviceActivated", "Message" to "Activated")
            assertTrue(AppHost.run(15000) { bo.requests("handshake").size > handshakes && !status.isShown && "Activated" in AppHost.spoken() })
            // An empty message holds no e-mail address, so the share intent gets no EXTRA_EMAIL.
            send("MessageType" to "SENDLOGS", "Message" to "")
            var share: Intent? = null
            // The share is started on the UI thread, so the test polls until it appears.
            assertTrue(AppHost.run(5000) { share = shadowOf(activity).nextStartedActivity; share != null })
            assertEquals(Intent.ACTION_SEND_MULTIPLE, share!!.action)
            assertNull(share!!.getStringArrayExtra(Intent.EXTRA_EMAIL))
        } finally {
            bo.setActivationRequired(id, false)
        }
    }
}
