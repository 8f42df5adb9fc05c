/*
 * Tests that a SENDLOGS push makes DetectorActivity start an ACTION_SEND_MULTIPLE share, addressed
 * to the mail address written in the message text. AppHost.provided turns each shared Uri into a
 * name and size; the handshake log must be among them, and each size must be positive and no
 * larger than the log file of that name from FileWriterITC.getAllFiles.
 */
package com.ralleren.ivo.ui.viewmodel

import android.content.Intent
import android.net.Uri
import com.ralleren.ivo.classes.FileWriterITC
import com.ralleren.ivo.host.AppHost
import com.ralleren.ivo.host.backoffice.BackOffice
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SendLogsTest {
    /** SENDLOGS shares the IVOLogs files through the FileProvider, to the address in the message. */
    @Test
    fun sendLogsSharesTheLogFiles() {
        val activity = AppHost.launchSetUp()
        assertTrue(AppHost.run(15000) { AppHost.backOffice.connected(AppHost.DEVICE_ID) && activity.facesPulledFromBackOffice })
        assertTrue(AppHost.backOffice.push(AppHost.DEVICE_ID, BackOffice.message("SENDLOGS", "Logs to ops@ralleren.example please")))
        var share: Intent? = null
        // Polled because the share starts only after the pushed message is handled.
        assertTrue(AppHost.run(5000) { share = shadowOf(activity).nextStartedActivity; share != null })
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share!!.action)
        assertArrayEquals(arrayOf("ops@ralleren.example"), share!!.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val files = FileWriterITC.getAllFiles()!!.associateBy { it.name }
        val sent = share!!.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map(AppHost::provided)
        assertTrue(sent.any { it.first == "HandShakeAPI_Logs.txt" })
        // getValue throws if a shared name has no matching log file.
        sent.forEach { (name, size) -> assertTrue(size > 0 && files.getValue(name).length() >= size) }
    }
}
