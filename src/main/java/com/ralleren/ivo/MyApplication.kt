package com.ralleren.ivo

import android.app.Application
import android.content.Context
import com.ralleren.ivo.classes.FaceSyncHelper
import com.ralleren.ivo.room.DbManager
import com.ralleren.ivo.storage.SharedPrefManager
import com.ralleren.ivo.ui.DetectorActivity
import com.ralleren.ivo.utils.Utils

/**
 * The application: owns the process-wide Utils and SharedPrefManager and the FCM token.
 * Kotlin reaches it as MyApplication.instance or MyApplication.getInstance(), Java as getInstance().
 */
class MyApplication : Application() {
    lateinit var utils: Utils
    lateinit var sharedPrefManager: SharedPrefManager
    var FcmTokenId: String = ""
    var dbManager: DbManager? = null
    var faceSyncHelper: FaceSyncHelper? = null

    override fun onCreate() {
        super.onCreate()
        sInstance = this
        utils = Utils()
        sharedPrefManager = SharedPrefManager.getInstance(this)
        FcmTokenId = sharedPrefManager.fcmRegistrationKey
        dbManager = DbManager(this)
        faceSyncHelper = FaceSyncHelper()
    }

    // Keeps the new token, so the next handshake sends it as PMRegistrationKey.
    fun registerFCMInBackground(token: String) {
        sharedPrefManager.saveFcmRegistrationKEY(token)
    }

    // The app keeps no face pictures in files; the one face record kept in a file beside the Room
    // cache is the save time of the last cached face, in the preferences file.
    fun deleteFacesFromFiles() {
        sharedPrefManager.saveDateTime("")
    }

    // Forgets the riders held in memory: the back office's rider list and the recognized riders.
    fun deleteFacesFromStorage() {
        val riders = DetectorActivity.detectorActivity.riderListFromBackOffice
        synchronized(riders) { riders.clear() }
        DetectorActivity.detectorActivity.recognizedRiders.clear()
    }

    companion object {
        private var sInstance: MyApplication? = null

        val instance: MyApplication
            @JvmName("instanceProperty") get() = sInstance!!

        @JvmStatic
        fun getInstance(): MyApplication = sInstance!!

        @JvmStatic
        fun getContext(): Context = sInstance!!.applicationContext
    }
}
