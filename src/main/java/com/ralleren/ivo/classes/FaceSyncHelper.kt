package com.ralleren.ivo.classes

import kotlinx.coroutines.Job

/**
 * Face sync: the Room cache writes that DetectorViewModel starts to keep the cache in step with
 * the rider list. stopRunning cancels those not yet done, so none puts a face back after a reset.
 */
class FaceSyncHelper {
    private val running = HashSet<Job>()

    fun add(job: Job) {
        synchronized(running) { running.add(job) }
        job.invokeOnCompletion { synchronized(running) { running.remove(job) } }
    }

    fun stopRunning() {
        synchronized(running) { running.toList() }.forEach { it.cancel() }
    }
}
