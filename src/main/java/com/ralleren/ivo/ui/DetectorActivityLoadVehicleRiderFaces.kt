/*
 * Builds FaceRecognition records from a vehicle-based response in the same way as the index-based
 * loader, processing face images only for records the view model accepts. It does not set the
 * fetch flags itself. Instead it hands off to finishVehicleFetch on the main thread, which may
 * start the index-based fetch on the first run.
 */
package com.ralleren.ivo.ui

import android.graphics.RectF
import android.util.Log
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.data.models.responses.RiderFacesVehicleBasedResponse
import com.ralleren.ivo.enumuration.FaceDirection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Processes the rider faces from the vehicle-based API response.
internal fun DetectorActivity.loadVehicleRiderFaces(
    riderFacesResponse: RiderFacesVehicleBasedResponse
) {
    // Each index is handled on its own, so a failure in one entry is logged by the catch at the
    // bottom of the loop and the next rider still loads.
    for (i in riderFacesResponse.riderFaces.indices) {
        try {
            val riderId    = riderFacesResponse.riderFaces[i].riderID
            val riderName = riderFacesResponse.riderFaces[i].riderName
            Log.d("FacesBB", "$riderId : $riderName")

            // A blank straight-face string is still stored here; it later leads to the record
            // being removed.
            val result = FaceRecognition(
                riderId, riderName, riderFacesResponse.riderFaces[i].straightFaceBase64, 10f, RectF()
            )
            result.setProgramId(riderFacesResponse.riderFaces[i].programID.toString())
            // Example: "0" becomes "" and "57" is kept, while a value that toInt() cannot parse
            // throws and skips the whole rider.
            result.confirmationNo = if (riderFacesResponse.riderFaces[i].confirmationNo.toInt() > 0)
                riderFacesResponse.riderFaces[i].confirmationNo else ""
            // The creation time comes from currentDateTime(0) when the rider is loaded, not from
            // the response.
            result.setFaceCreationTime(MyApplication.getInstance().utils.currentDateTime(0))
            result.riderLanguage     = riderFacesResponse.riderFaces[i].riderLang
            result.isOnBoardedTrip   = riderFacesResponse.riderFaces[i].isOnBoardedTrip
            result.paymentMethod     = riderFacesResponse.riderFaces[i].PaymentMethod
            result.puAddress         = riderFacesResponse.riderFaces[i].PUAddress
            result.doAddress         = riderFacesResponse.riderFaces[i].DOAddress
            result.puLat             = riderFacesResponse.riderFaces[i].PULat
            result.puLng             = riderFacesResponse.riderFaces[i].PULng
            result.doLat             = riderFacesResponse.riderFaces[i].DOLat
            result.doLng             = riderFacesResponse.riderFaces[i].DOLng
            result.fare              = riderFacesResponse.riderFaces[i].Fare

            // Pickup and drop-off times fall back to "" when parsing fails, so the rider still
            // loads.
            try {
                result.pickUpDateTime = dateTimeFormat.parse(riderFacesResponse.riderFaces[i].PUDateTime).toString()
            } catch (ex: Exception) {
                result.pickUpDateTime = ""
                MyApplication.getInstance().utils.writeLogFile(
                    "RiderFacesVehicleBasedAPI",
                    ("[Exception in DetectorActivity:fetchRiderFacesVehicleBasedApi:] [" + ex.localizedMessage + "]").trimIndent()
                )
            }

            try {
                result.doDateTime = dateTimeFormat.parse(riderFacesResponse.riderFaces[i].DODateTime).toString()
            } catch (ex: Exception) {
                result.doDateTime = ""
                MyApplication.getInstance().utils.writeLogFile(
                    "RiderFacesVehicleBasedAPI",
                    ("[Exception in DetectorActivity:fetchRiderFacesVehicleBasedApi:] [" + ex.localizedMessage + "]").trimIndent()
                )
            }

            Log.d("ThreadLocking", System.currentTimeMillis().toString() + " - Locked")

            // allowFaceUpdate controls all image work; for a refused record, images are neither
            // processed nor removed.
            if (viewModel.allowFaceUpdate(result)) {
                // The side views are optional and are processed in the order left, right, up,
                // down, each call passing false.
                if (riderFacesResponse.riderFaces[i].leftFaceBase64.isNotEmpty()) {
                    val leftFace = MyApplication.getInstance().utils.convertBase64ToBitmap(riderFacesResponse.riderFaces[i].leftFaceBase64)
                    riderImageFromBackOfficeProcessing(result, leftFace, "cropLeftFace", FaceDirection.LEFT, false)
                }
                if (riderFacesResponse.riderFaces[i].rightFaceBase64.isNotEmpty()) {
                    val rightFace = MyApplication.getInstance().utils.convertBase64ToBitmap(riderFacesResponse.riderFaces[i].rightFaceBase64)
                    riderImageFromBackOfficeProcessing(result, rightFace, "cropRightFace", FaceDirection.RIGHT, false)
                }
                if (riderFacesResponse.riderFaces[i].upFaceBase64.isNotEmpty()) {
                    val upFace = MyApplication.getInstance().utils.convertBase64ToBitmap(riderFacesResponse.riderFaces[i].upFaceBase64)
                    riderImageFromBackOfficeProcessing(result, upFace, "cropUpFace", FaceDirection.UP, false)
                }
                if (riderFacesResponse.riderFaces[i].downFaceBase64.isNotEmpty()) {
                    val downFace = MyApplication.getInstance().utils.convertBase64ToBitmap(riderFacesResponse.riderFaces[i].downFaceBase64)
                    riderImageFromBackOfficeProcessing(result, downFace, "cropDownFace", FaceDirection.DOWN, false)
                }
                // The straight view goes last and passes true; a blank or whitespace-only string
                // removes the record from the view model instead.
                if (riderFacesResponse.riderFaces[i].straightFaceBase64.trim().isNotEmpty()) {
                    val straightFace = MyApplication.getInstance().utils.convertBase64ToBitmap(riderFacesResponse.riderFaces[i].straightFaceBase64)
                    riderImageFromBackOfficeProcessing(result, straightFace, "cropStraightFace", FaceDirection.FRONT, true)
                } else {
                    viewModel.remove(result)
                }
            }
        } catch (ex: Exception) {
            MyApplication.getInstance().utils.writeLogFile(
                "RiderFacesVehicleBasedAPI",
                ("[Exception in DetectorActivity:fetchRiderFacesVehicleBasedApi:loop] [" + ex.localizedMessage + "]").trimIndent()
            )
        }
    }

    // Sorting runs after every entry has been tried, even if some entries failed.
    sortRiderList()
    // finishVehicleFetch changes views and fetch flags, so it is posted to the main thread.
    CoroutineScope(Dispatchers.Main).launch {
        finishVehicleFetch()
    }
}
