/*
 * Every query names table RiderFaces, keyed by (faceId, programId). clear and deleteAllRiderFaces
 * run the same DELETE, and get filters on faceId alone, whatever the programId.
 */
package com.ralleren.ivo.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * Access to the cached rider faces; RiderFaceDao_Impl implements it.
 */
@Dao
interface RiderFaceDao {
    @Insert
    suspend fun insert(riderFace: RiderFace)

    @Delete
    suspend fun delete(riderFace: RiderFace): Int

    @Update
    suspend fun update(riderFace: RiderFace)

    @Query("DELETE FROM RiderFaces")
    suspend fun clear()

    @Query("delete from RiderFaces")
    suspend fun deleteAllRiderFaces()

    @Query("SELECT * from RiderFaces WHERE faceId = :key")
    suspend fun get(key: String): RiderFace?

    @Query("select * from RiderFaces")
    suspend fun getAllRiderFaces(): List<RiderFace>
}
