/*
 * Turns each rider entry of an index-based response into a FaceRecognition record with its trip
 * details, and, if the view model accepts the record, passes each non-empty face image to
 * riderImageFromBackOfficeProcessing, with the side views first and the straight view last.
 * Entries fail on their own: an exception skips only that rider. After the loop the list is
 * sorted, the fetch flags are marked finished, and the progress indicators are hidden on the main
 * thread.
 */
package com.ralleren.ivo.ui

import android.graphics.RectF
import android.util.Log
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.data.models.responses.RiderFacesIndexBasedResponse
import com.ralleren.ivo.enumuration.FaceDirection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Processes the rider faces from the index-based API response.
internal fun DetectorActivity.loadIndexRiderFaces(riderFacesResponse: RiderFacesIndexBasedResponse) {
    
    
        // An empty riderFaces list goes straight to the sorting and flag updates below.
        for (i in riderFacesResponse.riderFaces.indices) {
    
            // Any exception thrown while building or processing this entry is logged by the catch
            // at the end, and the loop moves on to the next rider.
            try {
    
                val riderId = riderFacesResponse.riderFaces[i].riderID
    
                val riderName = riderFacesResponse.riderFaces[i].riderName
    
                Log.d("FacesBB", "$riderId : $riderName")
    
                // The straight-face base64 string is stored in the record itself; 10f and an empty
                // RectF are the same for every rider.
                val result = FaceRecognition(
        	riderId, riderName,  riderFacesResponse.riderFaces[i].straightFaceBase64,10f, RectF())
    
                result.setProgramId(riderFacesResponse.riderFaces[i].programID.toString())
    
                // Only a positive number is kept: "1234" stays and "0" becomes empty, while an
                // empty or non-numeric string makes toInt() throw, so the outer catch logs it and
                // skips the whole rider.
                result.confirmationNo = if (riderFacesResponse.riderFaces[i].confirmationNo
        	.toInt() > 0
                ) riderFacesResponse.riderFaces[i].confirmationNo else ""
    
                result.setFaceCreationTime(
        	MyApplication.getInstance().utils.currentDateTime(0)
        		)
                result.riderLanguage = riderFacesResponse.riderFaces[i].riderLang
                result.isOnBoardedTrip = riderFacesResponse.riderFaces[i].isOnBoardedTrip
                result.paymentMethod = riderFacesResponse.riderFaces[i].PaymentMethod
                result.fare = riderFacesResponse.riderFaces[i].Fare
                result.puAddress = riderFacesResponse.riderFaces[i].PUAddress
                result.doAddress = riderFacesResponse.riderFaces[i].DOAddress
                result.puLat = riderFacesResponse.riderFaces[i].PULat
                result.puLng = riderFacesResponse.riderFaces[i].PULng
                result.doLat = riderFacesResponse.riderFaces[i].DOLat
                result.doLng = riderFacesResponse.riderFaces[i].DOLng
    
                // A date that fails to parse leaves an empty string and a log line but does not
                // drop the rider; a parsed date is stored as its toString() text, not as the
                // string from the response.
                try {
        	result.pickUpDateTime = dateTimeFormat.parse(riderFacesResponse.riderFaces[i].PUDateTime).toString()
                } catch (ex: Exception) {
        	result.pickUpDateTime = ""
        	MyApplication.getInstance().utils.writeLogFile(
        		"RiderFacesVehicleBasedAPI",
        		("[Exception in DetectorActivity:fetchRiderFacesIndexBasedApi:] [" + ex.localizedMessage + "]").trimIndent()
        	)
                }
    
                try {
        	result.doDateTime = dateTimeFormat.parse(riderFacesResponse.riderFaces[i].DODateTime).toString()
        	
                } catch (ex: Exception) {
        	result.doDateTime = ""
        	MyApplication.getInstance().utils.writeLogFile(
        		"RiderFacesVehicleBasedAPI",
        		("[Exception in DetectorActivity:fetchRiderFacesIndexBasedApi:] [" + ex.localizedMessage + "]").trimIndent()
        	)
                }
    
                // If the view model refuses the record, no images are processed and nothing is
                // removed.
                if (viewModel.allowFaceUpdate(result)) {
        	// Each side view is optional and is handled only when its string is non-empty; these
        	// calls pass false.
        	if (riderFacesResponse.riderFaces[i].leftFaceBase64.isNotEmpty()) {
        		val leftFace = MyApplication.getInstance().utils
        			.convertBase64ToBitmap(riderFacesResponse.riderFaces[i].leftFaceBase64)
        		riderImageFromBackOfficeProcessing(
        			result,
        			leftFace,
        			"cropLeftFace",
        			FaceDirection.LEFT,
        			false
        		)
        	}
    
        	if (riderFacesResponse.riderFaces[i].rightFaceBase64.isNotEmpty()) {
        		val rightFace = MyApplication.getInstance().utils
        			.convertBase64ToBitmap(riderFacesResponse.riderFaces[i].rightFaceBase64)
        		riderImageFromBackOfficeProcessing(
        			result,
        			rightFace,
        			"cropRightFace",
        			FaceDirection.RIGHT,
        			false
        		)
        	}
    
        	if (riderFacesResponse.riderFaces[i].upFaceBase64.isNotEmpty()) {
        		val upFace = MyApplication.getInstance().utils
        			.convertBase64ToBitmap(riderFacesResponse.riderFaces[i].upFaceBase64)
        		riderImageFromBackOfficeProcessing(
        			result,
        			upFace,
        			"cropUpFace",
        			FaceDirection.UP,
        			false
        		)
        	}
    
        	if (riderFacesResponse.riderFaces[i].downFaceBase64.isNotEmpty()) {
        		val downFace = MyApplication.getInstance().utils
        			.convertBase64ToBitmap(riderFacesResponse.riderFaces[i].downFaceBase64)
        		riderImageFromBackOfficeProcessing(
        			result,
        			downFace,
        			"cropDownFace",
        			FaceDirection.DOWN,
        			false
        		)
        	}
    
        	// Because the string is trimmed first, a whitespace-only value counts as missing; this
        	// is the only call that passes true.
        	if (riderFacesResponse.riderFaces[i].straightFaceBase64.trim()
        		.isNotEmpty()
        	) {
        		val straightFace = MyApplication.getInstance().utils
        			.convertBase64ToBitmap(riderFacesResponse.riderFaces[i].straightFaceBase64)
        		riderImageFromBackOfficeProcessing(
        			result,
        			straightFace,
        			"cropStraightFace",
        			FaceDirection.FRONT,
        			true
        		)
        	} else {
        		// Without a straight face the rider is removed from the view model, even if side
        		// views were processed above.
        		viewModel.remove(result)
        	}
                }
            } catch (ex: Exception) {
                MyApplication.getInstance().utils.writeLogFile(
        		"RiderFacesIndexBasedAPI",
        		"[Exception in DetectorActivity:fetchRiderFacesIndexBasedApi:loop] [" + ex.localizedMessage + "]"
                )
    
            }
        }
    
        // This runs once after every entry has been tried, including failed ones; these two flags
        // mark the refresh as done.
        sortRiderList()
        facesPulledFromBackOffice = true
        isRefreshFacesInProgress = false
        // The view changes are posted to the main thread, because Android views must be changed
        // there.
        CoroutineScope(Dispatchers.Main).launch {
            hideIndexFetchProgress()
        }
    
    
}
