package com.ralleren.ivo.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.host.AppHost
import com.ralleren.ivo.host.CameraStandIn
import com.ralleren.ivo.host.SampleGenerator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import ralleren.ivo.R
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.pow
import kotlin.math.sqrt

/** The camera jobs: pictures filmed by the camera stand-in through DetectorActivity, answered by the back-office stand-in. */
@RunWith(RobolectricTestRunner::class)
class CameraPipelineTest {
    private val bo = AppHost.backOffice
    private lateinit var activity: DetectorActivity

    @Before
    fun setUp() {
        activity = AppHost.launchSetUp()
        assertTrue(AppHost.run(20000) { activity.facesPulledFromBackOffice && activity.riderListFromBackOffice.size >= 2 })
    }

    /** Films [picture] (a sample's name or a file) frame after frame for up to [ms], until [until] holds. */
    private fun film(picture: Any, ms: Long = 15000, until: () -> Boolean): Boolean {
        val file = picture as? File ?: File(AppHost.samples, "$picture.png")
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            CameraStandIn.show(file)
            if (AppHost.run(200, until)) return true
        }
        return false
    }

    private fun picture(image: BufferedImage) = File.createTempFile("frame", ".png").also { ImageIO.write(image, "png", it); it.deleteOnExit() }
    private fun visible(id: Int) = activity.findViewById<View>(id)?.visibility == View.VISIBLE
    private fun spoken(text: String) = AppHost.spoken().count { it == text }
    private fun onBoardings(key: String) = bo.onboarded.count { it == key }
    private fun onBoardingRequests(match: (JSONObject) -> Boolean) = bo.requests("onboarding").map(::JSONObject).count(match)

    /**
     * A known rider's face, seen from the front, is recognised, on-boarded by the back office, labelled and greeted. The
     * face sits high in the frame, so that the overlay has room for the label that FaceGraphic draws below the box (white,
     * with dark text). Then, as a new face, her head turned to the left is seen from the left and matched against the
     * side picture that the back office sent with her trip (the distance kept is the one to that picture's embedding).
     */
    @Test
    fun knownRiderIsRecognisedOnBoardedAndGreeted() {
        val before = onBoardings("R001/1/1001")
        val high = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        high.createGraphics().apply { color = java.awt.Color(0x6E826E); fillRect(0, 0, 640, 480) }
            .drawImage(ImageIO.read(File(AppHost.samples, "rider_R001.png")), 48, 0, 544, 408, null)
        assertTrue(film(picture(high)) { "Anna Berg - F" in AppHost.labels(sides = true) && onBoardings("R001/1/1001") > before })
        val overlay = activity.findViewById<GraphicOverlay>(R.id.graphic_overlayQRC)!!
        val drawn = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        overlay.draw(Canvas(drawn))
        val rows = { match: (Int) -> Boolean -> (0 until drawn.height).filter { y -> (0 until drawn.width).any { match(drawn.getPixel(it, y)) } } }
        val box = rows { it == Color.GREEN }
        val label = rows { it == Color.WHITE }
        assertTrue(box.isNotEmpty() && label.isNotEmpty() && label.first() in box.last() - 10..box.last())
        assertTrue(rows { it == Color.BLACK }.any { it > label.first() })
        assertTrue(AppHost.run(5000) {
            spoken("Welcome Anna Berg, one moment while I check you in.") > 0 && AppHost.spoken().any { it.startsWith("Anna Berg, you are") }
        })
        film("empty", 1000) { false }
        assertTrue(film("rider_R001_left") { "Anna Berg - L" in AppHost.labels(sides = true) })
        val rider = activity.riderListFromBackOffice.first { it.riderId == "R001" }
        assertEquals(sqrt(rider.embedding.indices.sumOf { (rider.embedding[it] - rider.leftFaceEmbedding[it]).toDouble().pow(2) }), rider.distance.toDouble(), 1e-4)
    }

    /** The matching threshold: a face nearest to a rider but beyond the threshold (brighter R001, L2 about 0.85) is not matched. */
    @Test
    fun faceBeyondTheThresholdIsNotMatched() {
        val brighter = ImageIO.read(File(AppHost.samples, "rider_R001.png"))
        for (x in 0 until brighter.width) for (y in 0 until brighter.height) {
            val c = brighter.getRGB(x, y)
            brighter.setRGB(x, y, (0..2).fold(0) { rgb, k -> rgb or (((c shr 8 * k and 255) + 20).coerceAtMost(255) shl 8 * k) })
        }
        val asked = onBoardingRequests { it.optString("RiderID") == "R001" }
        var matched = false
        assertTrue(film(picture(brighter)) { matched = matched || "Anna Berg" in AppHost.labels(); "Unknown1" in AppHost.labels() })
        assertFalse(matched)
        assertEquals(asked, onBoardingRequests { it.optString("RiderID") == "R001" })
    }

    /**
     * An unknown face and its timer: an unknown face is labelled "Unknown1" and its picture sent for on-boarding (its
     * thumbnail shown, then hidden after the answer); it is kept while its timer runs and removed when it ends.
     */
    @Test
    fun unknownFaceIsLabelledSentAndRemovedAfterItsTimer() {
        MyApplication.getInstance().utils.IVORemoveUnknownFaceTimer = 5
        val withPicture = { r: JSONObject -> r.optString("UnknownFaceImageID") == "1" && r.optString("faceimage").isNotEmpty() }
        val sent = onBoardingRequests(withPicture)
        assertTrue(film("unknown_face") { "Unknown1" in AppHost.labels() && visible(R.id.iv_face1) })
        assertTrue(AppHost.run(3000) { onBoardingRequests(withPicture) > sent })
        assertTrue(film("unknown_face", 3000) { !visible(R.id.iv_face1) })
        // Hidden on the UI thread: the screen is laid out again (a change from another thread leaves its layout pending).
        assertTrue(AppHost.run(1000) { !activity.window.decorView.isLayoutRequested })
        assertFalse(film("unknown_face", 1500) { "Unknown1" !in AppHost.labels() })
        assertTrue(film("unknown_face", 8000) { "Unknown1" !in AppHost.labels() })
    }

    /** A masked face gets the "Remove mask" label and message. */
    @Test
    fun maskedFaceIsAskedToRemoveTheMask() {
        assertTrue(film("masked_face") { "Remove mask" in AppHost.labels() })
        assertTrue(AppHost.run(5000) { spoken("Please take off your mask and look at the camera.") == 1 })
    }

    /** A phone held up shows the QR border, its code is read and the rider on-boarded; a bad code is labelled and refused aloud. */
    @Test
    fun qrCodeIsReadAndRiderOnBoarded() {
        val before = onBoardings("R002/1/1002")
        assertTrue(film("qr_good") { visible(R.id.fl_qrc_border) && "QRC: Gomez, Lucia" in AppHost.labels() && onBoardings("R002/1/1002") > before })
        assertTrue(AppHost.run(5000) { AppHost.spoken().any { it.startsWith("Lucia Gomez, ") } })
        assertTrue(film("qr_bad") { "QRC: Bad QRC" in AppHost.labels() && spoken("This QR code is not valid, please show another one.") == 1 })
    }

    /** A QR code whose JSON lacks a field: without "RN" the rider is named "Rider <id>" and on-boarded; without "R" it is refused aloud. */
    @Test
    fun qrCodeLackingAFieldIsReadWithDefaultsOrRefused() {
        val before = onBoardings("R001/1/1001")
        assertTrue(film(picture(SampleGenerator.phone("""{"R":"R001","P":"1","C":"1001"}"""))) {
            "QRC: Rider R001" in AppHost.labels() && onBoardings("R001/1/1001") > before
        })
        val asked = bo.requests("onboarding").size
        assertTrue(film(picture(SampleGenerator.phone("""{"P":"1","C":"1001","RN":"Berg, Anna"}"""))) {
            AppHost.spoken().any { it.contains("is not valid for check-in") }
        })
        assertEquals(asked, bo.requests("onboarding").size)
    }

    /** Messages reach TextToSpeech through the queue, each once: a rider filmed for seconds is greeted once and answered once. */
    @Test
    fun messagesAreSpokenOnceEach() {
        film("rider_R002", 6000) { false }
        AppHost.run(1500)
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        assertEquals(1, spoken.count { it == "Bienvenido Lucia Gomez, un momento mientras le registro." })
        assertEquals(1, spoken.count { it.startsWith("Lucia Gomez, ") })
    }

    /** A message repeating the last queued one (same id and text) is not queued again. */
    @Test
    fun repeatedMessageIsQueuedOnce() {
        val text = "Test message ${System.nanoTime()}"
        activity.addMessage("42", text, "en")
        activity.addMessage("42", text, "en")
        assertTrue(AppHost.run(5000) { spoken(text) > 0 })
        AppHost.run(1500)
        assertEquals(1, spoken(text))
    }
}
