/*
 * Holds one face recognition and, when run, asks the detector activity to register its base64 face
 * with it.
 */
package com.ralleren.ivo.ui

import com.ralleren.ivo.classes.FaceRecognition

class AddFaceDialogRegisterTask(
    private val activity: DetectorActivity,
    private val recognition: FaceRecognition
) {
    fun run() {
        activity.registerRiderFaceApi(recognition.faceBase64, recognition)
    }
}
