/*
 * Keeps one shared Room database for the RiderFace table and hands out its DAO. getInstance builds
 * the database lazily under a lock on the first call. It uses the application context, so no
 * caller's context is held. A version change drops the existing tables instead of migrating them.
 */
package com.ralleren.ivo.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [RiderFace::class], version = 1, exportSchema = false)
abstract class AppDataBase : RoomDatabase() {
    abstract fun riderFaceDao(): RiderFaceDao

    companion object {

        private var instance: AppDataBase? = null
        @Synchronized
        fun getInstance(ctx: Context): AppDataBase {
            if (instance == null) {
                instance = Room.databaseBuilder(
                    ctx.applicationContext, AppDataBase::class.java,
                    "riderFaces_database"
                )
                    .fallbackToDestructiveMigration()
                    .addCallback(roomCallback)
                    .build()
            }
            return instance!!
        }


        /**
         * The create callback only calls the base class, so a new database starts with empty
         * tables.
         */
        private val roomCallback: RoomDatabase.Callback = object : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
            }
        }
    }

}
