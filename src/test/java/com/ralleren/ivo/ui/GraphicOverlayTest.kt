/*
 * Checks that GraphicOverlay places QR graphics by the size given to setQRCImageSourceInfo, with
 * no face picture size set. Worked numbers: a 500 by 250 picture on a 1000 by 500 overlay scales
 * by 2, so 100 becomes 200 on both axes.
 */
package com.ralleren.ivo.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GraphicOverlayTest {
    /** The QR graphics are placed by the QR picture's own size, also before any face picture's size is known. */
    @Test
    fun qrGraphicsScaleByTheirOwnPicture() {
        val overlay = GraphicOverlay(RuntimeEnvironment.getApplication(), null)
        overlay.layout(0, 0, 1000, 500)
        val seen = ArrayList<Float>()
        overlay.addQRCGraphics(listOf(object : GraphicOverlay.Graphic(overlay) {
            override fun draw(canvas: Canvas) { seen += translateXQRC(100f); seen += translateYQRC(100f) }
        }))
        // The size is set after the graphic is added; the translation is read only when the
        // overlay draws.
        overlay.setQRCImageSourceInfo(500, 250, false)
        overlay.draw(Canvas(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)))
        assertEquals(listOf(200f, 200f), seen)
    }
}
