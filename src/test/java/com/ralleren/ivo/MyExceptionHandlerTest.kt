/*
 * Checks on Robolectric that an uncaught exception on a background thread is written to the
 * uncaught-exceptions log. It also checks that the exception schedules an alarm that restarts
 * DetectorActivity with a crash flag set.
 */
package com.ralleren.ivo

import android.app.AlarmManager
import com.ralleren.ivo.host.AppHost
import com.ralleren.ivo.ui.DetectorActivity
import java.io.File
import java.security.Permission
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyExceptionHandlerTest {
    /** An uncaught exception is logged and an alarm restarts DetectorActivity 1 s later. */
    @Test
    fun uncaughtExceptionIsLoggedAndRestartScheduled() {
        val activity = AppHost.launch()
        // The handler calls System.exit; the test JVM must live on.
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so only exit is blocked.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        val crashed = System.currentTimeMillis()
        try {
            Thread { throw IllegalStateException("camera gone") }.apply { start(); join() }
        } finally {
            // Removed before any assertion, so no later exit stays blocked.
            System.setSecurityManager(null)
        }
        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC, alarm.type)
        // The alarm must fall 1 to 2 s after the time taken before the crash, leaving a second of
        // slack for the crash handling.
        assertTrue(alarm.triggerAtTime - crashed in 1000..2000)
        val restart = shadowOf(alarm.operation).savedIntent
        assertEquals(DetectorActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.getBooleanExtra("crash", false))
        val log = File(activity.cacheDir, "IVOLogs/UncaughtExceptions_Logs.txt")
        // Waits up to 5 s for the log file to hold the exception's message.
        assertTrue(AppHost.run(5000) { log.exists() && "camera gone" in log.readText() })
    }
}
