/*
 * Declares the Room database holding the Species and Breed tables at schema version 1. Room
 * generates the implementation, and each abstract method returns that table's DAO.
 */
package com.dradavia.zoopix.android.room.api

import androidx.room.Database
import androidx.room.RoomDatabase
import com.dradavia.zoopix.android.model.Breed
import com.dradavia.zoopix.android.model.Species
import com.dradavia.zoopix.android.room.api.dao.BreedsDao
import com.dradavia.zoopix.android.room.api.dao.SpeciesDao

/**
 * Changing either entity's schema requires raising this version along with a migration or a
 * destructive fallback.
 */
@Database(
    entities = [
        Species::class,
        Breed::class
    ], version = 1
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun speciesDao(): SpeciesDao

    abstract fun breedsDao(): BreedsDao

}
