/*
 * Sends BOOT_COMPLETED to the Robolectric application and checks the activity start it causes.
 */
package com.ralleren.ivo.receivers

import android.content.Intent
import android.os.Looper
import com.ralleren.ivo.ui.DetectorActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartAppReceiverTest {
    /** BOOT_COMPLETED reaches StartAppReceiver (manifest), which starts DetectorActivity in a new task. */
    @Test
    fun bootCompletedStartsDetectorActivity() {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Receivers run on the main looper, which stays paused until idled.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(DetectorActivity::class.java.name, started.component!!.className)
        // The flag is needed because the start comes from a receiver's context, not from an
        // activity.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
