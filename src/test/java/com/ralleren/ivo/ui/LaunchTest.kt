package com.ralleren.ivo.ui

import com.ralleren.ivo.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** On a landscape tablet screen, as a tablet in a vehicle is held. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class LaunchTest {
    /** The screen comes up, and basicInitialization starts the camera and asks the back office for affiliates. */
    @Test
    fun launchRunsBasicInitialization() {
        val asked = AppHost.backOffice.requests("affiliates").size
        val activity = AppHost.launch()
        assertTrue(AppHost.run(10000) { AppHost.backOffice.requests("affiliates").size > asked })
        assertTrue(activity.isFragmentInitialized)
    }
}
