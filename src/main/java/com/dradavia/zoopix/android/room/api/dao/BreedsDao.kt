/*
 * Room data-access interface for the breed table; its LiveData reads emit again after the table
 * changes, so rows saved by insertAll reach observers of loadBySpeciesId.
 */
package com.dradavia.zoopix.android.room.api.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.dradavia.zoopix.android.model.Breed

@Dao
interface BreedsDao {
    @Query("SELECT * FROM breed")
    fun getAll(): LiveData<List<Breed>>

    /**
     * LIKE treats % and _ in name as wildcards.
     */
    @Query("SELECT * FROM breed WHERE name LIKE :name")
    fun findByName(name: String): Breed

    @Query("SELECT * FROM breed WHERE id IN (:breedsIds)")
    fun loadAllByIds(breedsIds: IntArray): List<Breed>

    @Query("SELECT * FROM breed WHERE speciesId = (:speciesId)")
    fun loadBySpeciesId(speciesId: Int): LiveData<List<Breed>>

    /**
     * REPLACE deletes a row with a clashing key before inserting the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(breeds: List<Breed>)

    @Delete
    fun delete(breeds: Breed)
}
