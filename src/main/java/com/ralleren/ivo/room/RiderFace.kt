/*
 * Defines one row of the riderfaces table, keyed by faceId; every column is text except the
 * integer color.
 */
package com.ralleren.ivo.room

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "riderfaces")
data class RiderFace(
    @PrimaryKey @NonNull val faceId: String,
    val programId: String,
    val riderName: String,
    val riderFace: String,
    val faceEmbeddings: String,
    val faceTime: String,
    val puDateTime: String,
    val trackingId: String,
    val color: Int
)
