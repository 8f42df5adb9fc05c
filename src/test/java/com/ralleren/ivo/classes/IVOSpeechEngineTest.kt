package com.ralleren.ivo.classes

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IVOSpeechEngineTest {
    /** The speech thread stops when interrupted, also while it waits between its polls of the queue. */
    @Test
    fun speechThreadStopsWhenInterrupted() {
        val engine = IVOSpeechEngine(null).apply { start() }
        Thread.sleep(500)
        engine.interrupt()
        engine.join(2000)
        assertFalse(engine.isAlive)
    }
}
