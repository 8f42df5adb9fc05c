// Launcher: runs the app in its host, Robolectric, for a bounded time and prints what the screen shows.
// mvn -B test -Dtest=AppLauncher [-Dlaunch.seconds=60] [-Dlaunch.frames=stubs/host/samples] [-Dlaunch.affiliate=NAME] [-Dlaunch.vehicle=V100]
package com.ralleren.ivo.host

import com.ralleren.ivo.ui.DetectorActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import ralleren.ivo.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        val seconds = System.getProperty("launch.seconds", "60").toLong()
        val affiliate = System.getProperty("launch.affiliate", "Fjord Transit")
        val vehicle = System.getProperty("launch.vehicle", "V100")
        println("Back office: " + AppHost.backOffice.url)
        val frames = File(System.getProperty("launch.frames", AppHost.samples.path))
        val activity: DetectorActivity = AppHost.launch(frames = frames, frameIntervalMs = 400, framesPerPicture = 8)
        var seen = setOf<String>()
        var logs = 0
        var toasts = 0
        var spoken = 0
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            AppHost.run(500)
            ShadowLog.getLogs().drop(logs).also { logs += it.size }
                .filter { it.tag[0].isUpperCase() && !it.tag.startsWith("Robolectric") }
                .forEach { println("log ${it.tag}: ${it.msg.take(300)}") }
            AppHost.toasts().drop(toasts).also { toasts += it.size }.forEach { println("toast: $it") }
            AppHost.spoken().drop(spoken).also { spoken += it.size }.forEach { println("spoken: $it") }
            val now = AppHost.screen(activity).toSet()
            (now - seen).forEach { println(it) }
            seen = now
            // The operator's answers on a first run, entered in the dialogs as a person would.
            val dialog = AppHost.dialog()
            if (dialog?.findViewById<android.view.View>(R.id.rg_dfs_fontSelection) != null) AppHost.chooseAffiliate(affiliate)
            else if (dialog?.findViewById<android.view.View>(R.id.et_Vehicle_Number) != null) {
                AppHost.type(R.id.et_Vehicle_Number, vehicle)
                AppHost.tap(R.id.dialog_vehicle_info_btn_ok)
            }
        }
        println("Stopped after $seconds s")
    }
}
