/*
 * Draws one scanned barcode on the camera overlay: its box mapped to view coordinates, and below
 * it a multi-line label of the matched rider's details. draw looks the rider up in
 * DetectorActivity's recognizedRiders map, then createMessagesList builds the label lines while
 * growing maxChar and the label height, which are passed to the shared utility that renders the
 * label bitmap. Failed single lookups are printed and skipped; anything else thrown while drawing
 * is written to the log file.
 */
package com.ralleren.ivo.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.Size
import com.google.mlkit.vision.barcode.common.Barcode
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.classes.RecognizedRider
import ralleren.ivo.R
import kotlin.math.max
import kotlin.math.min

/**
 * Graphic instance for rendering a scanned barcode's bounding box and the matched rider's details
 * within an associated graphic overlay view.
 */
class BarcodeGraphic(
    overlay: GraphicOverlay?,
    private val barcode: Barcode?,
    private val recognition: FaceRecognition?
) : GraphicOverlay.Graphic(overlay) {
    /**
     * Set only by a successful lookup in draw; if the lookup fails it can stay uninitialized, and
     * the read in createMessagesList then throws and is caught, so the on-board line is skipped.
     */
    private lateinit var recognizedRider: RecognizedRider

    private val rectPaint = Paint()
    private val labelPaint: Paint
    /**
     * Widest label line so far, in characters; it starts at 10 and only grows, across every draw
     * of this instance.
     */
    private var maxChar = 10
    private var adjustHeight = 10

    init {
        rectPaint.color = MARKER_COLOR
        rectPaint.style = Paint.Style.STROKE
        rectPaint.strokeWidth = STROKE_WIDTH
        labelPaint = Paint()
        labelPaint.color = MARKER_COLOR
        labelPaint.style = Paint.Style.FILL
    }

    /** Draws the barcode bounding box and the matched rider's details on the supplied canvas.  */
    override fun draw(canvas: Canvas) {

        try {
            if (barcode == null) return
            try {
                // The key is riderId, programId and confirmationNo joined as text, e.g. "R1", "P2"
                // and "C3" give "R1P2C3". A null recognition or a missing entry makes !! throw,
                // which the catch below absorbs.
                recognizedRider = DetectorActivity.detectorActivity.recognizedRiders.get(
                    recognition!!.riderId + recognition.programId + recognition.confirmationNo
                )!!
                try {
                    // The colour change is never reverted, so once a rider shows as on board the
                    // box stays green for later draws of this graphic.
                    if (recognizedRider.showOnBoardedStatus) rectPaint.color =
                        Color.GREEN
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }


            // Draws the bounding box around the barcode.
            val rect = RectF(barcode.boundingBox)
            val translatedLeft = translateXQRC(rect.left)
            val translatedRight = translateXQRC(rect.right)
            // Taking min and max keeps left no greater than right even if the x translation
            // reverses the order of the two edges.
            rect.left = min(translatedLeft, translatedRight)
            rect.right = max(translatedLeft, translatedRight)
            rect.top = translateYQRC(rect.top)
            rect.bottom = translateYQRC(rect.bottom)
            canvas.drawRect(rect, rectPaint)

            val size: Size =
                MyApplication.instance.utils.getScreenWidthHeight(DetectorActivity.detectorActivity)

            var textsize = DetectorActivity.detectorActivity.resources.getDimension(R.dimen._32sdp)
            adjustHeight = DetectorActivity.detectorActivity.resources
                .getDimension(R.dimen._5sdp).toInt()
            // Screens at least 1920 pixels tall get larger text and a larger divisor, so each
            // added line grows the label by a smaller share of the box height.
            if (size.height >= 1920) {
                textsize = DetectorActivity.detectorActivity.resources
                    .getDimension(R.dimen._40sdp)
                adjustHeight = DetectorActivity.detectorActivity.resources
                    .getDimension(R.dimen._10sdp).toInt()
            }

            val riderDetailLines = ArrayList<String>()
            var labelHeight = textsize

            if (recognition != null) labelHeight =
                createMessagesList(recognition, riderDetailLines, textsize, rect)
            // Empty when recognition is null, or has no name, id or trip number and the rider is
            // not on board; a single "Bad QRC" line is shown then, with labelHeight left at the
            // text size.
            if (riderDetailLines.isEmpty()) {
                riderDetailLines.add("Bad QRC")
                if (maxChar < 7) maxChar = 7
            }
            // The bitmap's top-left corner is placed at the box's bottom-left corner, so the label
            // sits just below the barcode.
            canvas.drawBitmap(
                MyApplication.instance.utils.drawMultilineText(
                    true,
                    riderDetailLines,
                    maxChar,
                    rect,
                    labelHeight
                ),
                rect.left, rect.bottom,
                labelPaint
            )
        } catch (e: Exception) {
            var sErrorMsg = "[Exception in BarcodeGraphic:draw]"
            sErrorMsg += e.localizedMessage
            MyApplication.instance.utils.writeLogFile("BarcodeGraphic", sErrorMsg)
        }
    }

    /**
     * Appends up to four lines in a fixed order: name, rider id, trip number, then the on-board
     * greeting. Each line raises maxChar to its length if longer and adds box height /
     * adjustHeight; with a 300 px box and adjustHeight 10, three lines turn a 32 px start into 122
     * px. Each field has its own try, so one failure does not drop the rest.
     */
    private fun createMessagesList(
        recognition: FaceRecognition,
        messages: ArrayList<String>,
        labelHeight: Float,
        rectBox: RectF
    ): Float {
        var labelHeight = labelHeight
        try {
            if (recognition.riderName.isNotEmpty()) {
                messages.add(recognition.riderName)
                if (maxChar < recognition.riderName.length) maxChar =
                    recognition.riderName.length
                labelHeight += (rectBox.height() / adjustHeight)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            if (recognition.riderId.isNotEmpty()) {
                val line = "Rider: " + recognition.riderId
                messages.add(line)
                if (maxChar < line.length) maxChar = line.length
                labelHeight += (rectBox.height() / adjustHeight)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (recognition.confirmationNo.isNotEmpty()) {
                val line = "Trip: " + recognition.confirmationNo
                messages.add(line)
                if (maxChar < line.length) maxChar = line.length
                labelHeight += (rectBox.height() / adjustHeight)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            if (recognizedRider.showOnBoardedStatus) {
                messages.add("Welcome On Board")
                // 16 is the length of "Welcome On Board".
                if (maxChar < 16) maxChar = 16
                labelHeight += (rectBox.height() / adjustHeight)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return labelHeight
    }

    companion object {
        private const val MARKER_COLOR = Color.CYAN
        private const val STROKE_WIDTH = 6.0f
        private const val TEXT_COLOR = Color.BLACK
    }
}
