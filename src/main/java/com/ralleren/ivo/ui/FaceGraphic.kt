/*
 * Draws one recognized face on a camera overlay: a colored box around the face, plus a bitmap
 * label below it that lists the rider's name, rider id and, for onboarded riders, a welcome line.
 * draw converts the recognition's box to overlay coordinates, builds the message list, grows
 * labelHeight by one step per counted line, and passes both to the shared utils to render the text
 * bitmap. messages is cleared on every draw, but maxChar persists across draws and only ever
 * increases from its starting value of 10.
 */
package com.ralleren.ivo.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.util.Log
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.FaceRecognition
import ralleren.ivo.R

class FaceGraphic(overlay: GraphicOverlay?, val recognition: FaceRecognition) :
    GraphicOverlay.Graphic(overlay) {
    /**
     * Holds the label lines for the current frame only; it is rebuilt on each draw.
     */
    private val messages = ArrayList<String>()
    /**
     * Sets the label width in characters; it never shrinks, so one long name widens every later
     * label from this graphic.
     */
    private var maxChar = 10
    private val facePositionPaint: Paint
    private val boxPaint: Paint

    override fun draw(canvas: Canvas) {
        val rect = recognition.boundingBox
        val left = translateXFace(rect.left)
        val right = translateXFace(rect.right)
        // Taking min and max keeps left at or below right even if translation reverses the x
        // order; for example, 100→540 and 300→340 give left 340 and right 540.
        rect.left = Math.min(left, right)
        rect.right = Math.max(left, right)
        rect.top = translateYFace(rect.top)
        rect.bottom = translateYFace(rect.bottom)

        /********************************************************/
        /*				Draw Boundary Box for Face				*/
        /*******************************************************/
        try {
            // Copies the rect so the label can use the face height.
            val faceRect= RectF(rect)

            boxPaint.color = recognition.getColor()
            canvas.drawRect(rect, boxPaint)

            var distance = ""
            // A distance of exactly 0 leaves this string empty, and the welcome and invalid-id
            // checks below treat an empty string as no distance.
            if (recognition.getDistance() != 0f) {
                distance =
                    String.format("%.2f", recognition.getDistance())
            }

            messages.clear()

            val screenSize = MyApplication.instance.utils.getScreenWidthHeight(DetectorActivity.detectorActivity)

            var baseLabelHeight = DetectorActivity.detectorActivity.resources.getDimension(R.dimen._35sdp)
            var messageSpacing = DetectorActivity.detectorActivity.resources.getDimension(R.dimen._7sdp)

            // Screens at least 1920 pixels tall use the larger label height and spacing.
            if(screenSize.height >= 1920){
                baseLabelHeight = DetectorActivity.detectorActivity.resources.getDimension(R.dimen._40sdp)
                messageSpacing = DetectorActivity.detectorActivity.resources.getDimension(R.dimen._8sdp)
            }

            /***************************************/
            /*					Name			   */
            /**************************************/
            var labelHeight = baseLabelHeight
            if (recognition.getRiderName().isNotEmpty()) {
                if(recognition.getRiderName().contains(",")) {
                    // Shows only the text after the first comma, untrimmed; for example, "Doe,
                    // John" becomes " John". Any recognized side is appended as " - side".
                    messages.add(recognition.getRiderName().split(",")[1] + (if (recognition.getRecognizedSide().isEmpty()) "" else  " - " + recognition.getRecognizedSide()) + ":Name")
                }else{
                    messages.add(recognition.getRiderName() + (if (recognition.getRecognizedSide().isEmpty()) "" else  " - " + recognition.getRecognizedSide()) + ":Name")
                }
                // This compares the raw name length, not the length of the displayed message.
                if (maxChar < recognition.getRiderName().length)
                    maxChar = recognition.getRiderName().length

                if(recognition.getRiderName().startsWith("Unknown")==false) {
                    // Each counted line adds the face height divided by the spacing; a 350 px face
                    // with 7 px spacing adds 50. Names starting with "Unknown" get a line but no
                    // extra height.
                    labelHeight = labelHeight  + faceRect.height() / messageSpacing
                }
            }


            /***************************************/
            /*				Rider Id			   */
            /**************************************/
            if (recognition.getRiderId().isNotEmpty() && recognition.getRiderId()!="0") {
                val message = "Rider: " + recognition.getRiderId()
                messages.add(message)
                if (maxChar < message.length)
                    maxChar = message.length

                labelHeight = labelHeight  + faceRect.height() / messageSpacing
            }

            /***************************************/
            /*			  Welcome Message		   */
            /**************************************/
            val recognizedRider = DetectorActivity.detectorActivity.recognizedRiders[recognition.getRiderId() + recognition.programId + recognition.confirmationNo] //get details of the recognized rider

            // Known name, positive distance and a real id are required, and the welcome line is
            // added only if the rider entry exists and has showOnBoardedStatus set.
            if (recognition.getRiderName().length > 0 && recognition.getRiderName().startsWith("Unknown") == false && distance.length > 0 &&
                recognition.getDistance() > 0 && recognition.getRiderId().length > 0 && recognition.getRiderId() != "0") {
                if (recognizedRider != null && recognizedRider.showOnBoardedStatus) {
                    messages.add("Welcome On Board")
                    // 16 is the length of "Welcome On Board".
                    if (maxChar < 16)
                        maxChar = 16

                    labelHeight = labelHeight  + faceRect.height() / messageSpacing
                }
            } else if (recognition.getRiderName().contains("mask")==false  && distance.length >0 && recognition.getDistance() > 0 && recognition.getRiderId().length > 0 && recognition.getRiderId() !="0") {

                // Produces "John,Doe" from "Doe, John". This branch also runs for empty or
                // "Unknown" names that do not contain "mask".
                val displayName = extractRiderName(recognition)

                val message = MyApplication.instance.utils.selectMessageFromVerbalList("InvalidRiderId", recognition.riderLanguage, displayName, recognition)
                // The invalid-id message is queued on the activity under the tracking id instead
                // of being drawn here.
                DetectorActivity.detectorActivity.addMessage(recognition.getTrackingId(), message, recognition.getRiderLanguage())
            }

            //Draw Name ,Rider ID plus any other message
            if (messages.size > 0) {
                val paint = Paint()
                paint.color = Color.WHITE
                paint.style = Paint.Style.FILL
                paint.textSize = DetectorActivity.detectorActivity.resources.getDimension(R.dimen._60sdp)

                val textImage = MyApplication.instance.utils.drawMultilineText(false, messages, maxChar, faceRect,labelHeight)

                // The label's top-left corner sits at the box's bottom-left.
                canvas.drawBitmap(textImage, rect.left, rect.bottom, paint)
            }

            if (TextUtils.isEmpty(recognition.getRiderId()) == false) {
                Log.d("MyFace", "Rider: " + recognition.getRiderId() + " : " + distance)
            }

        } catch (e: Exception) {
            // Errors are written to the log file and not rethrown, so a failing frame only loses
            // its box or label.
            val errorMessage = "[Exception in FaceGraphic:draw]" + e.localizedMessage
            MyApplication.instance.utils.writeLogFile("FaceGraphic", errorMessage)
        }

    }

    /**
     * Reorders a comma-separated rider name so that the part after the comma comes first,
     * trimming the whitespace around both parts.
     *
     * @param recognition An object containing recognition information, including the rider's name.
     * @return The reordered rider name, the name unchanged if it has no comma, or an empty string.
     */
    private fun extractRiderName(recognition: FaceRecognition) : String{
        // Only the first two comma parts are used: "a,b,c" gives "b,a".
        return if(recognition.getRiderName().isNotEmpty()) {
            if (recognition.getRiderName().contains(",")) {
                (recognition.getRiderName().split(",")[1].trim { it <= ' ' }  + ",").plus(recognition.getRiderName().split(",")[0].trim { it <= ' ' })
            }else{
                recognition.getRiderName()
            }
        }else{
            ""
        }
    }

    init {

        facePositionPaint = Paint()
        facePositionPaint.color = Color.YELLOW

        boxPaint = Paint()
        // This yellow is replaced by the recognition's color on every draw.
        boxPaint.color = Color.YELLOW
        boxPaint.style = Paint.Style.STROKE
        // Draws the box as a 10 px rounded outline.
        boxPaint.strokeWidth = 10.0f
        boxPaint.strokeCap = Paint.Cap.ROUND
        boxPaint.strokeJoin = Paint.Join.ROUND
        boxPaint.strokeMiter = 100f
    }
}
