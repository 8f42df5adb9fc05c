/*
 * On each timer tick, shows the password dialog if the activity's counter reached three or more
 * since the last tick, then resets the counter.
 */
package com.ralleren.ivo.ui

import java.util.TimerTask

class PasswordCounterTimerTask(private val activity: DetectorActivity) : TimerTask() {
    override fun run() {
        if (activity.passwordCounter >= 3) {
            // The timer runs on its own thread, so the dialog is posted to the UI thread.
            activity.runOnUiThread { activity.passwordDialog() }
        }
        activity.passwordCounter = 0
    }
}
