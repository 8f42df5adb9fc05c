/*
 * On each timer tick, three or more counts since the last tick mark a new face registration as
 * pending; the counter then resets to zero.
 */
package com.ralleren.ivo.ui

import java.util.TimerTask

class RegisterFaceCounterTimerTask(private val activity: DetectorActivity) : TimerTask() {
    override fun run() {
        if (activity.registerFaceCounter >= 3) {
            activity.addPending = true
            activity.isRegisterNewFace = true
        }
        activity.registerFaceCounter = 0
    }
}
