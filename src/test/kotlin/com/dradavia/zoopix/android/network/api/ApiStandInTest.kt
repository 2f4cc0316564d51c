package com.dradavia.zoopix.android.network.api

import android.app.Application
import android.content.Context
import androidx.room.Room
import com.dradavia.zoopix.android.AppDriver
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.network.api.endpoint.MyPetsEndpoint
import com.dradavia.zoopix.android.network.api.request.UserRequest
import com.dradavia.zoopix.android.network.api.response.ErrorResponse
import com.dradavia.zoopix.android.repository.AuthenticationRepository
import com.dradavia.zoopix.android.repository.SpeciesRepository
import com.dradavia.zoopix.android.repository.UsersRepository
import com.dradavia.zoopix.android.room.api.AppDatabase
import com.dradavia.zoopix.android.room.api.Resource
import com.dradavia.zoopix.android.room.api.repository.NetworkBoundBreedsRepository
import com.dradavia.zoopix.android.room.api.repository.NetworkBoundSpeciesRepository
import com.dradavia.zoopix.android.room.api.service.BreedsService
import com.dradavia.zoopix.android.room.api.service.SpeciesService
import com.dradavia.zoopix.android.util.Preference_Prefs
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app's network layer against the API stand-in, started in-process on a free port. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiStandInTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @get:Rule
    val standIn = AppDriver()
    private val server get() = standIn.server

    private fun signUp(email: String, password: String) {
        var registered: Int? = null
        UsersRepository.registerUser("Ann", email, password, UserRequest.Companion.UserType.PET_OWNER, "device-1",
            { registered = it.code() }, { throw it })
        standIn.awaitMain { registered != null }
        assertEquals(201, registered)
    }

    private fun logIn(email: String, password: String): ErrorResponse? {
        var done = false
        var error: ErrorResponse? = null
        AuthenticationRepository.localLogin(context, email, password, "device-1", { done = true }, { error = it; done = true })
        standIn.awaitMain { done }
        return error
    }

    @Test
    fun signUpThenLoginStoresTheTokenThatLaterCallsCarryUntilLogout() {
        signUp("ann@example.com", "secret1")
        assertNull(logIn("ann@example.com", "secret1"))
        assertTrue(server.store.sessions.containsKey(Preference_Prefs.getInstance(context).getToken()))

        assertEquals(8, SpeciesRepository.getSpecies(context).body()!!.data.size)

        var loggedOut = false
        AuthenticationRepository.logout(context, {}, { loggedOut = true })
        standIn.awaitMain { loggedOut }
        assertEquals(401, SpeciesRepository.getSpecies(context).code())
    }

    @Test
    fun aWrongPasswordIsRefusedWithAMessageForThePasswordField() {
        signUp("bob@example.com", "secret1")
        val error = logIn("bob@example.com", "secret2")!!
        assertEquals(401, error.statusCode)
        assertTrue(error.error!!.message!!.contains(context.getString(R.string.password)))
    }

    @Test
    fun aPetIsCreatedWithItsAvatarAndItsProfileReadBack() {
        signUp("cat@example.com", "secret1")
        logIn("cat@example.com", "secret1")
        val avatar = byteArrayOf(1, 2, 3, 4)
        fun text(value: String) = RequestBody.create(MultipartBody.FORM, value)
        val created = ServiceGenerator.createMultipartService(context, MyPetsEndpoint::class.java).savePetProfile(
            MultipartBody.Part.createFormData("file", "tom.png", RequestBody.create(MediaType.parse("image/png"), avatar)),
            text("Tom"), text("tom_cat"), text("Cat"), text("Persian"), text("true")
        ).execute()
        assertEquals(201, created.code())

        val profile = ServiceGenerator.createService(context, MyPetsEndpoint::class.java)
            .getProfile(created.body()!!.profile.id).execute().body()!!.profile
        assertEquals(listOf("Tom", "tom_cat", "Cat", "Persian", true), listOf(profile.name, profile.username, profile.petType, profile.breed, profile.isPetRescued))
        val served = OkHttpClient().newCall(Request.Builder().url(profile.avatar!!.large!!).build()).execute()
        assertTrue(avatar.contentEquals(served.body()!!.bytes()))
    }

    @Test
    fun speciesAndBreedsReachTheRoomCache() {
        signUp("dog@example.com", "secret1")
        logIn("dog@example.com", "secret1")
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()

        var species: Resource<List<com.dradavia.zoopix.android.model.Species>>? = null
        NetworkBoundSpeciesRepository(SpeciesService(), db.speciesDao()).getSpecies(context).observeForever { species = it }
        standIn.awaitMain { species?.status == Resource.Status.SUCCESS }
        assertEquals("Dog", species!!.data!!.first().name)

        var breeds: Resource<List<com.dradavia.zoopix.android.model.Breed>>? = null
        NetworkBoundBreedsRepository(BreedsService(), db.breedsDao()).getBreeds(context, 1).observeForever { breeds = it }
        standIn.awaitMain { breeds?.status == Resource.Status.SUCCESS }
        assertTrue(breeds!!.data!!.map { it.name }.contains("Beagle"))
        db.close()
    }
}
