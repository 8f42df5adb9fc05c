/*
 * Drives the app-update path from launch. A newer version offered by the handshake or by a later
 * status update starts a download shown in notification 10. A finished APK is offered for install
 * through a content URI, and a cut-off download leaves no APK. Each test restores in finally the
 * back-office fields it changes, since AppHost holds that back office for all tests.
 */
package com.ralleren.ivo.classes

import android.app.Notification
import android.app.NotificationManager
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.host.AppHost
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.zip.ZipFile
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask

/** App update. The app is 10.43, the back office offers 10.44. */
@RunWith(RobolectricTestRunner::class)
class DownloadFileTest {
    private val bo = AppHost.backOffice
    private val app = RuntimeEnvironment.getApplication()
    private val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Reads one extra of notification 10, or null when that notification is not posted.
     */
    private fun notice(key: String) = notices.getNotification(10)?.extras?.getCharSequence(key)?.toString()

    @Test
    fun handshakeOfferIsDownloadedThenOfferedForInstall() {
        val held = LinkedBlockingQueue<Runnable>() // the download waits here
        // Every AsyncTask is queued instead of run, so the in-progress notice can be checked
        // before the download starts.
        ShadowPausedAsyncTask.overrideExecutor { held.add(it) }
        try {
            val activity = AppHost.launchSetUp()
            assertTrue(AppHost.run(10000) { held.isNotEmpty() })
            assertEquals("Downloading in progress", notice(Notification.EXTRA_TEXT))
            // Releases the held download on a thread of its own.
            Thread(held.take()).start()
            assertTrue(AppHost.run(10000) { notice(Notification.EXTRA_TITLE) == "IVO Downloaded" })
            notices.getNotification(10).contentIntent.send() // the operator taps it
            val install = shadowOf(app).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            val apk = File(activity.getExternalFilesDir(null), "IVO.apk")
            // provided resolves the content URI to a file name and size, so the install intent
            // must point at the downloaded IVO.apk.
            assertEquals("IVO.apk" to apk.length(), AppHost.provided(install.data!!))
            // The APK's version.txt shows the file is the offered 10.44 build.
            assertEquals("10.44", ZipFile(apk).use { String(it.getInputStream(it.getEntry("version.txt")).readBytes()) })
        } finally {
            // Restores the default executor even when an assertion fails, so later tests run their
            // AsyncTasks.
            ShadowPausedAsyncTask.reset()
        }
    }

    /** A download cut off partway leaves no APK behind and offers nothing to install. */
    @Test
    fun downloadCutOffIsNotOffered() {
        bo.apkCutOff = true
        try {
            val activity = AppHost.launchSetUp()
            assertTrue(AppHost.run(15000) { ShadowLog.getLogsForTag("DownloadApp").any { it.msg.startsWith("Failed To Download") } })
            // One more second for the failure handling to finish before the checks that no APK is
            // left.
            AppHost.run(1000)
            assertFalse(File(activity.getExternalFilesDir(null), "IVO.apk").exists())
            assertNotEquals("IVO Downloaded", notice(Notification.EXTRA_TITLE))
            assertFalse(MyApplication.getInstance().utils.isLatestAppDownloaded)
        } finally {
            bo.apkCutOff = false
        }
    }

    @Test
    fun statusUpdateOfferIsDownloaded() {
        // The handshake offers the installed version, so no download starts from it.
        bo.latestVersion = "10.43"
        try {
            val handshakes = bo.requests("handshake").size
            AppHost.launchSetUp()
            assertTrue(AppHost.run(10000) { bo.requests("handshake").size > handshakes })
            // Changed under bo's lock once the handshake request has arrived. From here only a
            // later status update can offer 10.44, so the downloaded notice proves that path.
            synchronized(bo) { bo.latestVersion = "10.44" } // once the handshake is answered
            assertTrue(AppHost.run(10000) { notice(Notification.EXTRA_TITLE) == "IVO Downloaded" })
        } finally {
            bo.latestVersion = "10.44"
        }
    }
}
