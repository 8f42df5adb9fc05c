/*
 * Stores a rider's key, confirmation number, FaceRecognition result and time string, plus two
 * mutable boolean flags.
 */
package com.ralleren.ivo.classes

data class RecognizedRider(
    var riderKey: String,
    var confirmationNo: String,
    var recognition: FaceRecognition,
    var recognitionTime: String,
    var onBoardingRequestSent: Boolean,
    var showOnBoardedStatus: Boolean
)
