/*
 * Checks the species and breeds DAOs of the Room AppDatabase on an in-memory database. setUp swaps
 * the arch executor for one that runs every task at once on the calling thread and then builds the
 * database; tearDown closes it and removes the swap. Tests write with insertAll and read LiveData
 * queries back through read(), which gets a value only because of that synchronous executor.
 */
package com.dradavia.zoopix.android.room.api

import android.app.Application
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.lifecycle.LiveData
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import com.dradavia.zoopix.android.model.Breed
import com.dradavia.zoopix.android.model.Species
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseTest {
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        // LiveData and Room's queries run at once on the calling thread
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            // Claiming the main thread lets observeForever, which requires the main thread, run on
            // the test thread.
            override fun isMainThread() = true
        })
        // In memory, so each test starts empty and the data goes with close();
        // allowMainThreadQueries lets the non-LiveData DAO calls run on the test thread.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
            .allowMainThreadQueries().build()
    }

    @After
    fun tearDown() {
        db.close()
        // Removes the synchronous executor so it does not carry over into other tests.
        ArchTaskExecutor.getInstance().setDelegate(null)
    }

    private fun <T> LiveData<T>.read(): T? {
        var value: T? = null
        // observeForever delivers at once here through the synchronous executor, so value is set
        // before the return; with asynchronous delivery it would still be null.
        observeForever { value = it }
        return value
    }

    private fun species(id: Int, name: String) = Species(id).also { it.name = name }
    private fun breed(id: Int, speciesId: Int, name: String) = Breed(id).also { it.speciesId = speciesId; it.name = name }

    @Test
    fun speciesAndBreedsAreCachedAndBreedsComeBackBySpecies() {
        db.speciesDao().insertAll(listOf(species(1, "Dog"), species(2, "Cat")))
        db.breedsDao().insertAll(listOf(breed(10, 1, "Beagle"), breed(11, 1, "Poodle"), breed(20, 2, "Siamese")))

        // Expects the species back in insertion order, Dog then Cat.
        assertEquals(listOf("Dog", "Cat"), db.speciesDao().getAll().read()!!.map { it.name })
        assertEquals(listOf("Beagle", "Poodle"), db.breedsDao().loadBySpeciesId(1).read()!!.map { it.name })
        assertEquals(listOf("Siamese"), db.breedsDao().loadBySpeciesId(2).read()!!.map { it.name })
        // "poo%" is a LIKE-style pattern: % matches any run of characters, so it finds Poodle and
        // neither other breed.
        assertEquals("Poodle", db.breedsDao().findByName("poo%").name)
    }

    @Test
    fun aRowWithAStoredKeyReplacesIt() {
        db.speciesDao().insertAll(listOf(species(1, "Dog")))
        db.speciesDao().insertAll(listOf(species(1, "Doggo")))

        // The second insert with id 1 must replace the row instead of failing or adding a second
        // one, so only Doggo comes back.
        assertEquals(listOf("Doggo"), db.speciesDao().loadAllByIds(intArrayOf(1)).map { it.name })
    }
}
