package com.ralleren.ivo.utils

import android.graphics.RectF
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.FaceRecognition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The clock and the spoken texts that the camera jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val utils = MyApplication.getInstance().utils

    /** A rider seen a minute before noon: at 12:00:30 the time since is a minute, not eleven hours back. */
    @Test
    fun timeSinceASightingSpansNoon() {
        val now = System.currentTimeMillis()
        val zone = TimeZone.getDefault()
        // a zone in which it is now 12:00:30
        TimeZone.setDefault(SimpleTimeZone(Math.floorMod(12 * 3600_000L + 30_000 - now, 86_400_000L).toInt(), "noon"))
        try {
            val seen = SimpleDateFormat("dd/M/yyyy HH:mm:ss", Locale.US).format(Date(now - 60_000))
            assertTrue(utils.getTimeDiffFromNow(seen, true) in 59L..62L)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** A text that the back office sent for no language of the rider's is empty, not an error that stops the greeting. */
    @Test
    fun textMissingInTheRidersLanguageIsEmpty() {
        assertEquals("", utils.selectMessageFromVerbalList("Greeting", "fr", "Anna Berg", FaceRecognition("R001", "Anna Berg", "", 0.2f, RectF())))
    }
}
