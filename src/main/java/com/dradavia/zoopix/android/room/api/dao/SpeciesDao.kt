/*
 * Room data-access interface for the species table, whose getAll LiveData emits again after
 * insertAll changes rows.
 */
package com.dradavia.zoopix.android.room.api.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.dradavia.zoopix.android.model.Species

@Dao
interface SpeciesDao {
    @Query("SELECT * FROM species")
    fun getAll(): LiveData<List<Species>>

    /**
     * % and _ in name match as LIKE wildcards.
     */
    @Query("SELECT * FROM species WHERE name LIKE :name")
    fun findByName(name: String): Species

    @Query("SELECT * FROM species WHERE id IN (:speciesIds)")
    fun loadAllByIds(speciesIds: IntArray): List<Species>

    /**
     * On a key clash the stored row is replaced by the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(species: List<Species>)

    @Delete
    fun delete(species: Species)
}
