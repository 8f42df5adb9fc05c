/*
 * Keeps the app's settings and the selected affiliate in one private SharedPreferences file, with
 * one read property and one save method per key. Every getter and saver opens the same file by
 * SHARED_PREF_NAME, so a value saved through one call is seen by any later read, and a missing key
 * yields the default written in its getter. Callers reach it only through getInstance, which
 * creates one shared instance on first use; clear wipes all keys at once.
 */
package com.ralleren.ivo.storage

import android.content.Context
import android.content.SharedPreferences
import com.ralleren.ivo.classes.Affiliate

/**
 * The constructor is private so that getInstance is the only way to build one; mCtx is used only
 * to open the preferences file.
 */
class SharedPrefManager private constructor(private val mCtx: Context) {
    /**
     * Read from the file on every access rather than cached, so it reflects the latest save;
     * returns "0.7" until saveEyeValue runs. The toString call turns the platform's nullable
     * String into a non-null one.
     */
    val eyeValue: String
        get() = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            .getString("eyeValue", "0.7").toString()

    fun saveEyeValue(eyeValue: String) {
        val sharedPreferences =
            mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString("eyeValue", eyeValue)
        // apply updates the in-memory copy at once, so an immediate read of eyeValue sees the new
        // value, while the disk write happens in the background.
        editor.apply()
    }

    val headValue: String
        get() = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            .getString("headValue", "20").toString()

    fun saveHeadValue(headValue: String) {
        val sharedPreferences =
            mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString("headValue", headValue)
        editor.apply()
    }

    val vehicle: String
        get() = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            .getString("vehicle", "").toString()

    fun saveVehicle(vehicle: String) {
        val sharedPreferences =
            mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString("vehicle", vehicle)
        editor.apply()
    }

    val faceIndex: String
        get() = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            .getString("faceIndex", "").toString()

    fun saveFaceIndex(faceIndex: String) {
        val sharedPreferences =
            mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString("faceIndex", faceIndex)
        // commit, unlike the apply used by most other savers, writes to disk on the calling thread
        // before returning; its true/false result is not checked here.
        editor.commit()
    }

    val headSize: String
        get() = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            .getString("headSize", "30").toString()

    fun saveHeadSize(headSize: String) {
        val sharedPreferences =
            mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString("headSize", headSize)
        editor.commit()
    }

    val sampleTime: String
        get() = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            .getString("sampleTime", "1").toString()

    fun saveSampleTime(sampleTime: String) {
        val sharedPreferences =
            mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString("sampleTime", sampleTime)
        editor.commit()
    }

    /**
     * The stored key is "deviceId", not the property name; changing the key string would hide
     * values already saved on devices.
     */
    val deviceID: String
        get() = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            .getString("deviceId", "").toString()

    fun saveDeviceID(deviceID: String) {
        val sharedPreferences =
            mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString("deviceId", deviceID)
        editor.apply()
    }

    /**
     * Stored under the key "apiUrl" and empty until saveSDHSUrl runs, so callers get an empty
     * string rather than null when no URL was set.
     */
    val sDHSUrl: String
        get() = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            .getString("apiUrl", "").toString()

    fun saveSDHSUrl(apiUrl: String) {
        val sharedPreferences =
            mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString("apiUrl", apiUrl)
        editor.commit()
    }

    val adminMode: Boolean
        get() = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean("adminMode", false)

    fun setAdminMode(adminMode: Boolean) {
        val sharedPreferences =
            mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putBoolean("adminMode", adminMode)
        editor.apply()
    }

    /**
     * Defaults to true, so syncing is on until setEnableFaceDataSync(false) is called; the key is
     * "enablePullFaces".
     */
    val enableFaceDataSync: Boolean
        get() = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean("enablePullFaces", true)

    fun setEnableFaceDataSync(enablePullFaces: Boolean) {
        val sharedPreferences =
            mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putBoolean("enablePullFaces", enablePullFaces)
        editor.apply()
    }

    val fcmRegistrationKey: String
        get() = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            .getString("fcmKey", "").toString()

    fun saveFcmRegistrationKEY(fcmKey: String) {
        val sharedPreferences =
            mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString("fcmKey", fcmKey)
        editor.apply()
    }

    val dateTime: String
        get() = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            .getString("dateTime", "").toString()

    fun saveDateTime(dateTime: String) {
        val sharedPreferences =
            mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString("dateTime", dateTime)
        editor.apply()
    }

    /**
     * Rebuilt from four separate keys on each read. With nothing saved, the id comes back as "-1",
     * the name and owner id as empty strings, and familyOwner as false.
     */
    val selectedAffiliate: Affiliate
        get() {
            val sharedPreferences =
                mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return Affiliate(
                sharedPreferences.getString("name", ""),
                sharedPreferences.getString("affId", "-1"),
                sharedPreferences.getBoolean("familyOwner", false),
                sharedPreferences.getString("ownerId", "")
            )
        }

    /**
     * All four fields go into one editor and one apply, so they are stored together and a read
     * cannot see only part of an affiliate saved by this method.
     */
    fun saveAffiliate(affiliate: Affiliate) {
        val sharedPreferences =
            mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString("name", affiliate.affiliateName)
        editor.putString("affId", affiliate.affiliateID)
        editor.putString("ownerId", affiliate.familyOwnerID)
        editor.putBoolean("familyOwner", affiliate.familyOwner)
        editor.apply()
    }

    /**
     * Unlike the other settings this is a function, not a property; until saveSettingPassword runs
     * it returns a built-in default.
     */
    fun getSettingPassword(): String {
        return mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            .getString("settingPassword", "123456").toString()
    }


    fun saveSettingPassword(settingPassword: String) {
        val sharedPreferences =
            mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString("settingPassword", settingPassword)
        editor.apply()
    }

    /**
     * Returns 2 when no mode has been saved.
     */
    val ivoOperationMode: Int
        get() = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            .getInt("ivoOperationMode", 2)

    fun saveIvoOperationMode(ivoOperationMode: Int) {
        val sharedPreferences =
            mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putInt("ivoOperationMode", ivoOperationMode)
        editor.apply()
    }

    /**
     * Removes every key in the file, not just one group, so afterwards each getter returns its
     * default, including the affiliate id "-1" and adminMode false.
     */
    fun clear() {
        val sharedPreferences =
            mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()
    }

    companion object {
        private const val SHARED_PREF_NAME = "my_shared_preff"
        private var mInstance: SharedPrefManager? = null

        @Synchronized
        fun getInstance(mCtx: Context): SharedPrefManager {
            if (mInstance == null) {
                mInstance = SharedPrefManager(mCtx)
            }
            return mInstance!!
        }
    }
}
