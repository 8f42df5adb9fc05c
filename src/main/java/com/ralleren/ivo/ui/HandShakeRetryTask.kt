/*
 * Waits five seconds without blocking a thread, then retries the activity's handshake call.
 */
package com.ralleren.ivo.ui

import kotlinx.coroutines.delay

class HandShakeRetryTask(private val activity: DetectorActivity) {
    suspend fun run() {
        delay(5000)
        activity.handShakeApi()
    }
}
