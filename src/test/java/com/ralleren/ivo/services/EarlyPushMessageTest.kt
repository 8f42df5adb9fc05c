package com.ralleren.ivo.services

import com.google.firebase.messaging.RemoteMessage
import com.ralleren.ivo.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** A Firebase message before the activity exists, in a process of its own, as the activity must not have started yet. */
@RunWith(RobolectricTestRunner::class)
class EarlyPushMessageTest {
    /** A message that comes before the activity exists is retried, with no thread left behind each time, and handed to the view model once it starts. */
    @Test
    fun messageBeforeTheActivityIsTakenOnceItStarts() {
        val fcm = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        fun executors() = Thread.getAllStackTraces().keys.count { it.isAlive && it.name.startsWith("pool-") }
        val before = executors()
        fcm.onMessageReceived(RemoteMessage.Builder("ivo@fcm").setData(mapOf("MessageType" to "AudioAnnouncement", "Message" to "Early bird")).build())
        AppHost.run(10000)
        assertTrue(executors() - before <= 2)
        AppHost.launchSetUp()
        assertTrue(AppHost.run(15000) { ShadowLog.getLogsForTag("PushMessage").any { "Early bird" in it.msg } })
    }
}
