/*
 * Checks that a "Door State" line lands in Door_State_Logs.txt, trimmed first when the file is
 * over the limit.
 */
package com.ralleren.ivo.classes

import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.host.AppHost
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileWriterITCTest {
    /** writeLogFile lines land in the cache's IVOLogs/<type>_Logs.txt; a file past 2 MB keeps its last 75 %. */
    @Test
    fun linesLandInTheirTypesFileTrimmedPast2MB() {
        val log = File(MyApplication.getContext().cacheDir, "IVOLogs/Door_State_Logs.txt")
        log.parentFile!!.mkdirs()
        // That is 2,000,000 characters. Dropping the first 25 % leaves exactly the 1,500,000 B's.
        log.writeText("A".repeat(500_000) + "B".repeat(1_500_000))
        MyApplication.getInstance().utils.writeLogFile("Door State", "door opened")
        assertTrue(AppHost.run(5000) { log.readText().matches(Regex("B{1500000}\n\n[^\t\n]+\tdoor opened")) })
    }
}
