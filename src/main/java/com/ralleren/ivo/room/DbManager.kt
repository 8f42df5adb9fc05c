package com.ralleren.ivo.room

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Clears the rider faces cached in the Room database.
 */
class DbManager(private val context: Context) {
    fun deleteAllRecords() {
        CoroutineScope(Dispatchers.IO).launch {
            AppDataBase.getInstance(context).riderFaceDao().deleteAllRiderFaces()
        }
    }
}
