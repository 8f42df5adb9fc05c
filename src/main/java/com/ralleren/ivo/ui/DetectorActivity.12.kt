package com.ralleren.ivo.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.media.ImageReader
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.face.Face
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.classes.FaceSample
import com.ralleren.ivo.classes.UnRecognizedRider
import com.ralleren.ivo.enumuration.FaceDirection
import com.ralleren.ivo.facenet.model.ModelInfo
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.classifier.MaskClassifier
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {

	private val cropSize = 160                          // Recognition Model Input Size.

	private var currentTrackingID = 0

	private var bestSample = 0
	private var badFaces = 0
	private var sampleCollected = 0
	private var sampleKnown = 0
	private var newFaces = 0
	private var totalFaces = 0
	private var uniqueFaces = 0
	private var isNewFace = false
	private var isOnBoardingInProcess = false


	internal var graphicOverlay: GraphicOverlay? = null

	private var portraitMatrix: Matrix? = null
	private var invertedCroppedMatrix: Matrix? = null

	private lateinit var modelInfo: ModelInfo

	private var faceAvailable = false


	private lateinit var faceBitmap: Bitmap
	private lateinit var portraitBmp: Bitmap

	private lateinit var recognizedRiderRecognitions : ConcurrentHashMap<Int, FaceRecognition>
	private lateinit var unknownRecognizedRecognitions : ConcurrentHashMap<Int, FaceRecognition>
	private lateinit var allTrackingIdList: ConcurrentHashMap<Int, FaceSample>
	private lateinit var availableTrackingIdList: ConcurrentHashMap<Int, Boolean>

	private lateinit var unRecognizeTimeList : ConcurrentHashMap<Int,String>
	private lateinit var metricToBeUsed: String

	private lateinit var videoMaskDetectorClassifier : MaskClassifier




	private fun onFacesDetected(faces: List<Face>) {

		// Rebuilt every frame, so it holds only the tracking ids seen in this frame when
		// clearOldTrackingIds runs.
		availableTrackingIdList.clear()

		val facesList = LinkedList<Face>()
		facesList.addAll(faces)

		graphicOverlay!!.clearFaceGraphics()

		// In video streaming mode the face whose tracking id is closest to the last handled one
		// goes first, so with the break below the same person keeps being processed across frames.
		if (MyApplication.getInstance().sharedPrefManager.ivoOperationMode == 1 && facesList.size > 1) {
			facesList.sortWith(Comparator { face1: Face, face2: Face ->
				abs(face1.trackingId!! - currentTrackingID) - abs(face2.trackingId!! - currentTrackingID)
			})
		}

		// The next frame is requested before this one is processed. With no recognized rider yet
		// it is held back 170 ms, which slows sampling while recognition is still pending.
		if (recognizedRiderRecognitions.isNotEmpty()) {
			readyForNextImage()
		}
		else {
			CoroutineScope(Dispatchers.IO).launch {
				delay(170)
				readyForNextImage()
			}
		}

		for (face in facesList) {
			try {
				// Ignore the face with small size
				if (face.boundingBox.width() <= Integer.parseInt(MyApplication.getInstance().sharedPrefManager.headSize)) continue

				Log.d("FaceSize", face.boundingBox.width().toString() + " x " + face.boundingBox.height())
				totalFaces++

				availableTrackingIdList[face.trackingId!!] = true
				currentTrackingID = face.trackingId!!

				val x = face.headEulerAngleX // Head is rotated up/down rotX degrees
				val y = face.headEulerAngleY // Head is rotated to right/left rotY degrees
				val z = face.headEulerAngleZ // Head is tilted sideways rotZ degrees
				val leftEyeOpenProbability = face.leftEyeOpenProbability
				val rightEyeOpenProbability = face.rightEyeOpenProbability
				val leftEyeProbability = leftEyeOpenProbability.toString()
				val rightEyeProbability = rightEyeOpenProbability.toString()
				val smilePercentage = face.smilingProbability
				val smileProbability = smilePercentage.toString()

				Log.d("FaceSample", "Left: " + face.boundingBox.left + " - Top: " + face.boundingBox.top + " - X: " + face.headEulerAngleX + " - Y: " + face.headEulerAngleY)

				val boundingBox = RectF(face.boundingBox)

				// The box is mapped into the portrait bitmap's coordinates. The first mapping is
				// kept for the sample and the second is used for cropping.
				invertedCroppedMatrix!!.mapRect(boundingBox)

				val faceBB = RectF(boundingBox)

				portraitMatrix!!.mapRect(faceBB)

				// Scales the face box to 224 x 224. For example, a 112-pixel-wide box gives a
				// factor of 2.
				val x2 = 224 / faceBB.width()
				val y2 = 224 / faceBB.height()

				val matrix = Matrix()
				matrix.postTranslate(-faceBB.left, -faceBB.top)
				matrix.postScale(x2, y2)

				val canvas = Canvas(faceBitmap!!)

				canvas.drawBitmap(portraitBmp!!, matrix, null)

				var croppedFace: Bitmap? = null

				try {

					if (faceBB.left < 0) {
						faceBB.left = 0f
					}
					if (faceBB.top < 0) {
						faceBB.top = 0f
					}

					// Trims 10% on each side and uses the width for both sides, so the crop is
					// square. For example, a width of 200 crops 160 x 160 starting 20 px in from
					// the left and top.
					val tenPercentage = faceBB.width().toInt() * 0.10

					croppedFace = Bitmap.createBitmap(portraitBmp!!, (faceBB.left + tenPercentage).toInt(),
							(faceBB.top + tenPercentage).toInt(),
							(faceBB.width().toInt() - (tenPercentage * 2)).toInt(),
							(faceBB.width().toInt() - (tenPercentage * 2)).toInt())

					croppedFace = Bitmap.createScaledBitmap(croppedFace, 224, 224, true)

					faceAvailable = true

					Log.d("Test", "testing:RGB to BGR")

				} catch (e: Exception) {
					val exceptionMessage = "Exception in DetectorActivity:onFacesDetected:cropFace" + e.localizedMessage
					MyApplication.getInstance().utils.writeLogFile("FaceCropping", exceptionMessage)
				}

				if (croppedFace == null) {
					MyApplication.getInstance().utils.writeLogFile("SkippedFaces", "Video streaming: face cropping exception")
					continue
				}

				val faceDirection: FaceDirection
				// The first match wins. A head with a large tilt or a mixed pose falls back to
				// FRONT. For example, x=20, y=-30 fails both LEFT and UP.
				faceDirection = if (abs(x) < 14.0f && y < -25.0f && abs(z) < 15.0f) {
					FaceDirection.LEFT
				} else if (abs(x) < 14.0f && y > 25.0f && abs(z) < 15.0f) {
					FaceDirection.RIGHT
				} else if (x > 12.0f && abs(y) < 12.0f && abs(z) < 15.0f) {
					FaceDirection.UP
				} else if (x < -10.0f && abs(y) < 12.0f && abs(z) < 15.0f) {
					FaceDirection.DOWN
				} else {
					FaceDirection.FRONT
				}

				Log.d("FaceAngle", faceDirection.toString() + " X: " + x)


				// The first sighting of a tracking id starts a new FaceSample and marks a new face
				// for the mask message.
				if (!allTrackingIdList.containsKey(face.trackingId)) {
					val faceSample = FaceSample()
					faceSample.addSample(face, croppedFace, faceDirection, boundingBox)
					sampleCollected++

					allTrackingIdList[face.trackingId!!] = faceSample

					uniqueFaces += 1
					isNewFace = true
				}
				else {
					allTrackingIdList[face.trackingId!!]?.addSample(face, croppedFace, faceDirection, boundingBox)
					sampleCollected++
				}

				val trackingID = face.trackingId!!

				Log.d("TrackingID", trackingID.toString())

				// A riderId of "0" means not recognized. The 10.0f distance is used only for the
				// overlay result.
				var riderId = "0"
				var riderName = ""


				when {
					recognizedRiderRecognitions.containsKey(trackingID) -> {
						riderId = recognizedRiderRecognitions[trackingID]?.riderId.toString()
						riderName = recognizedRiderRecognitions[trackingID]?.riderName.toString()
					}
					unknownRecognizedRecognitions.containsKey(trackingID) -> {
						riderName = unknownRecognizedRecognitions[trackingID]?.riderName.toString()
					}
				}


				var result = FaceRecognition(riderId, riderName, "", 10.0f, RectF(face.boundingBox))
				// Each direction is reduced to its first letter (F, L, R, U, D). The position
				// counters below depend on these letters.
				result.recognizedSide = faceDirection.toString().substring(0, 1)

				// Admin mode re-runs recognition even for riders already recognized. Otherwise a
				// known rider reuses its stored result.
				if (MyApplication.getInstance().sharedPrefManager.adminMode || !recognizedRiderRecognitions.containsKey(trackingID)) {

					val sampleFirstFoundTime: Long = allTrackingIdList[trackingID]?.firstSampleTime!!

					if (sampleFirstFoundTime >= Integer.parseInt(MyApplication.getInstance().sharedPrefManager.sampleTime)) {

						val faceSample: FaceSample? = allTrackingIdList[trackingID]


						// With no usable sample, the samples are cleared so collection starts over
						// for this id.
						if (faceSample?.bestSample == null) {

							badFaces++

							allTrackingIdList[trackingID]!!.clearSamples()
							MyApplication.getInstance().utils.writeLogFile("SkippedFaces", "Best sample not found!!")
						}
						else {

							bestSample++

							Log.d("SkippedFaces", "Good sample found")

							// This local shadows the bestSample counter.
							val bestSample: FaceSample = allTrackingIdList[trackingID]?.bestSample!!

							// Clear Sample list from allTrackingIdList
							allTrackingIdList[bestSample.trackingId]?.clearSamples()


							val position = bestSample.faceDirection.toString().substring(0, 1)



							// The recognition model takes cropSize pixels, while the mask
							// classifier gets the full 224-pixel crop.
							val faceImageToBeRecognized = Bitmap.createScaledBitmap(bestSample.bitmap, cropSize, cropSize, true)


							val maskDetected = videoMaskDetectorClassifier.recognizeImage(bestSample.bitmap)


							// An id of "1" in the top result means a mask. The face is kept as an
							// unknown in red and face recognition is skipped.
							if (maskDetected.isNotEmpty() && maskDetected[0].id == "1") {

								val maskResult = maskDetected[0]

								MyApplication.getInstance().utils.writeLogFile("SkippedFaces", "Rider with MASK found Id: " + maskResult.confidence)

								val riderName = maskResult.title
								val riderCroppedBitmap64 = MyApplication.getInstance().utils.convertBitmapToBase64(faceImageToBeRecognized)
								val confidence = maskResult.confidence

								val maskRecognition = FaceRecognition("0", riderName, riderCroppedBitmap64, confidence,
										RectF(face.boundingBox))

								maskRecognition.straightFaceBitmap = faceImageToBeRecognized
								maskRecognition.trackingId = bestSample.trackingId.toString()
								maskRecognition.color = Color.RED

								// The remove-mask message is spoken only once per new face,
								// because the flag is cleared here.
								if (isNewFace) {
									isNewFace = false
									val message = MyApplication.getInstance().utils
											.selectMessageFromVerbalList("UnknownRemoveFaceMask", MyApplication.getInstance().utils.appLanguage, "", result)

									addMessage(face.trackingId.toString(), message + "^" + bestSample.trackingId, MyApplication.getInstance().utils.appLanguage)
								}

								result = maskRecognition
								unknownRecognizedRecognitions[trackingID] = result
							}
							else {


								Log.d("Mask", "No MASK found")

								result = runRecognitionModel(bestSample.trackingId.toString(), faceImageToBeRecognized, bestSample.faceDirection)


								// A match needs a real rider id, a positive distance and a
								// distance below the threshold for the selected metric. A zero
								// distance counts as no match.
								if ((result.riderId != "0" && result.distance > 0f) && (result.distance < (if (metricToBeUsed == "cosine") modelInfo.cosineThreshold else modelInfo.l2Threshold))) {

									result.color = Color.GREEN
									newFaces++
									when (position) {
										"F" -> totalKnownF++
										"R" -> totalKnownR++
										"L" -> totalKnownL++
										"U" -> totalKnownU++
										"D" -> totalKnownD++
									}


									recognizedRiderRecognitions[Integer.valueOf(result.trackingId)] = result


									val recognition2 = result.toString()

									MyApplication.getInstance().utils.writeLogFile("RecognizedRider", recognition2)

									processRecognizedRider(result, position)
								}
								else {

									result = findNearestUnknown(bestSample.trackingId.toString(), result.embedding)

									// With no close unknown either, the face becomes a candidate
									// new unknown. It is added only after the timer below has run.
									if ((result.distance <= 0f) || (result.distance >= (if (metricToBeUsed == "cosine") modelInfo.cosineThreshold else modelInfo.l2Threshold))) {


										// The first miss only records the time. A later miss adds
										// the face once more than 1 has passed, as measured by
										// getTimeDiffFromNow.
										if (unRecognizeTimeList[bestSample.trackingId] == null) {

											unRecognizeTimeList[bestSample.trackingId] = MyApplication.getInstance().utils.currentDateTime(0)

										}
										else {

											val currentTime: String = unRecognizeTimeList[bestSample.trackingId]!!

											val timeDiffFromNow = MyApplication.getInstance().utils.getTimeDiffFromNow(currentTime, true)

											if (abs(timeDiffFromNow) > 1) {


												// Only side views, or samples with weight above 7,
												// are accepted as a new unknown face.
												if ((bestSample.faceDirection == FaceDirection.LEFT || bestSample.faceDirection == FaceDirection.RIGHT) || bestSample.weight > 7) {

													result.straightFaceBitmap = faceImageToBeRecognized
													result.trackingId = bestSample.trackingId.toString()
													result.faceBase64 = MyApplication.getInstance().utils.convertBitmapToBase64(faceImageToBeRecognized)
													result.setEmbedding(result.getEmbedding())

													val rider: UnRecognizedRider? = addUnrecognizedFace(result)

													unRecognizeTimeList.remove(bestSample.trackingId)
													if (rider != null) {
														val temp: FaceRecognition = unknownRecognizedRecognitions[rider.trackingID.toInt()]!!
														temp.retryCount += 1
														isOnBoardingInProcess = true
														lifecycleScope.launch {

															onBoardingAPI(result.faceBase64, "",
																  "", "", "", rider.riderKey, rider.uniqueID.toString(), bestSample.faceDirection.toString())
														}
													}
													unRecognizeTimeList.remove(bestSample.trackingId)

													newFaces++

													when (position) {
														"F" -> totalUnknownF++
														"R" -> totalUnknownR++
														"L" -> totalUnknownL++
														"U" -> totalUnknownU++
														"D" -> totalUnknownD++
													}
												}
												else {
													badFaces++
													MyApplication.getInstance().utils.writeLogFile("SkippedFaces", "unable to add Bad face")
												}
											}

										}
									}
									else {

										unknownRecognizedRecognitions[bestSample.trackingId] = result

										// A repeated onboarding waits until its scheduled time and stops after five tries
										var retryOnBoarding = true

										// The first attempt, or admin mode with no onboarding
										// running, always goes ahead.
										if (!((!isOnBoardingInProcess && MyApplication.getInstance().sharedPrefManager.adminMode) || result.retryCount == 0)) {

											val differenceFromCurrentTime = MyApplication.getInstance().utils.getTimeDiffFromNow(result.aobTime, true)

											if (differenceFromCurrentTime < 0 || result.retryCount >= 5) retryOnBoarding = false
										}

										if (retryOnBoarding) {

											result.faceBase64 = MyApplication.getInstance().utils.convertBitmapToBase64(faceImageToBeRecognized)
											// Stamps when the next repeat is allowed and counts
											// the attempt, for the checks above.
											result.aobTime = MyApplication.getInstance().utils.currentDateTime(5)
											result.retryCount += 1
											unknownRecognizedRecognitions[Integer.parseInt(result.trackingId!!)] = result

											isOnBoardingInProcess = true

											lifecycleScope.launch {

												newFaces++

												when (position) {
													"F" -> totalUnknownF++
													"R" -> totalUnknownR++
													"L" -> totalUnknownL++
													"U" -> totalUnknownU++
													"D" -> totalUnknownD++
												}
												onBoardingAPI(result.faceBase64, "",
															  "", "", "", System.currentTimeMillis().toString(),
															  result.unknownFaceId, bestSample.faceDirection.toString())
											}
										}
									}
								}
							}

							// Video streaming Mode
							if (MyApplication.getInstance().sharedPrefManager.ivoOperationMode == 1) {
								// In video streaming mode at most one face reaches recognition per
								// frame. Faces after it are neither drawn nor sampled.
								break
							}
						}
					}
				}
				else {

					sampleKnown++

					result = recognizedRiderRecognitions[trackingID]!!
					processRecognizedRider(result, result.recognizedSide)
				}

				// The overlay uses the detector's own box, not the mapped one.
				result.boundingBox = RectF(face.boundingBox)
				result.recognizedSide = faceDirection.toString().substring(0, 1)
				graphicOverlay!!.addFace(FaceGraphic(graphicOverlay, result))

			} catch (e: Exception) {
				val exceptionMessage = "Exception in DetectorActivity:onFacesDetected:" + e.localizedMessage
				MyApplication.getInstance().utils.writeLogFile("DetectorActivity", exceptionMessage)
			}

		}

		// The overlay is redrawn once, after every face has been added.
		graphicOverlay!!.postInvalidate()

		clearOldTrackingIds()
	}

}
