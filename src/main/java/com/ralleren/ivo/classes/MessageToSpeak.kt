/*
 * Pairs a message and its language with a fixed faceID and a mutable msgSpoken flag.
 */
package com.ralleren.ivo.classes

data class MessageToSpeak(
    val faceID: String,
    var message: String,
    var language: String,
    var msgSpoken: Boolean
)
