/*
 * Holds a message's text with its language; both fields can be reassigned.
 */
package com.ralleren.ivo.classes

data class IVOMessageToSpeak(
    var language: String,
    var message: String)
