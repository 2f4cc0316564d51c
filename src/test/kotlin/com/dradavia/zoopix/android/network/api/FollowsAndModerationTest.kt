package com.dradavia.zoopix.android.network.api

import android.app.Application
import android.content.Context
import com.dradavia.zoopix.android.AppDriver
import com.dradavia.zoopix.android.model.FOLLOWING_STATUS_FOLLOW_ACCEPTED
import com.dradavia.zoopix.android.model.FOLLOWING_STATUS_FOLLOW_PENDING
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.network.api.endpoint.MyPetsEndpoint
import com.dradavia.zoopix.android.network.api.request.PrivacyRequest
import com.dradavia.zoopix.android.network.api.request.UserRequest
import com.dradavia.zoopix.android.repository.AuthenticationRepository
import com.dradavia.zoopix.android.repository.ModerationRepository
import com.dradavia.zoopix.android.repository.PetsRepository
import com.dradavia.zoopix.android.repository.UsersRepository
import com.dradavia.zoopix.android.util.Preference_Prefs
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Follows, privacy and blocks through the app's repositories against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FollowsAndModerationTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @get:Rule
    val standIn = AppDriver()
    private val server get() = standIn.server

    /** An account with one pet: its user id and its pet's id. */
    private class Member(val email: String, val userId: Int, val petId: Int, val username: String)

    /** Logs in; the login stores the account's token and its pet as the current one. */
    private fun logIn(member: String) {
        var done = false
        AuthenticationRepository.localLogin(context, member, "secret1", "device-1", { done = true }, { throw AssertionError(it.error?.message) })
        standIn.awaitMain { done }
    }

    private fun member(email: String, username: String): Member {
        var registered = false
        UsersRepository.registerUser("Ann", email, "secret1", UserRequest.Companion.UserType.PET_OWNER, "device-1",
            { registered = true }, { throw it })
        standIn.awaitMain { registered }
        Preference_Prefs.getInstance(context).removeCurrentPet() // the previous account's pet
        logIn(email)
        fun text(value: String) = RequestBody.create(MultipartBody.FORM, value)
        val pet = ServiceGenerator.createMultipartService(context, MyPetsEndpoint::class.java)
            .savePetProfile(null, text("Rex"), text(username), text("Dog"), text("Beagle"), text("false")).execute().body()!!.profile
        logIn(email)
        return Member(email, pet.ownerId, pet.id, username)
    }

    private fun myPets() = ServiceGenerator.createService(context, MyPetsEndpoint::class.java)

    private fun profileOf(member: Member): Profile {
        var profile: Profile? = null
        PetsRepository.getProfile(context, member.userId, member.petId, onSuccess = { profile = it.body()!!.profile }) { throw it }
        standIn.awaitMain { profile != null }
        return profile!!
    }

    @Test
    fun followingAPrivatePetIsAPendingRequestUntilItsOwnerAcceptsIt() {
        val owner = member("owner@example.com", "rex_owner")
        assertTrue(myPets().updatePetPrivacy(owner.petId, PrivacyRequest(true)).execute().isSuccessful)
        val fan = member("fan@example.com", "rex_fan")

        val follow = myPets().followPet(fan.petId, owner.petId).execute().body()!!.data
        assertEquals(FOLLOWING_STATUS_FOLLOW_PENDING, follow.followingStatus)
        assertEquals(403, PetsRepository.getFollowers(context, owner.userId, owner.petId, 0, 20, null).code())

        logIn(owner.email)
        assertEquals(0, myPets().getMyFollowers(owner.petId, 0, 20, null).execute().body()!!.data.size)
        val request = myPets().getFollowRequests(owner.petId, 0, 20, null).execute().body()!!.data.single()
        assertEquals(fan.petId, request.id)
        assertTrue(myPets().acceptFollowRequest(owner.petId, request.id).execute().body()!!.data.isEmpty())
        assertEquals(listOf(fan.petId), myPets().getMyFollowers(owner.petId, 0, 20, null).execute().body()!!.data.map { it.id })

        logIn(fan.email)
        assertEquals(FOLLOWING_STATUS_FOLLOW_ACCEPTED, profileOf(owner).followingStatus)
        assertEquals(listOf(fan.petId), PetsRepository.getFollowers(context, owner.userId, owner.petId, 0, 20, null).body()!!.data.map { it.id })
        assertEquals(listOf(owner.petId), PetsRepository.getFollowing(context, fan.userId, fan.petId, 0, 20, null).body()!!.data.map { it.id })
    }

    @Test
    fun aBlockReadsBackFromBothSidesAndUnblockingClearsIt() {
        val other = member("other@example.com", "other_pet")
        val me = member("me@example.com", "my_pet")

        assertTrue(ModerationRepository.blockUser(context, other.userId)!!.isSuccessful)
        assertTrue(ModerationRepository.getBlockStatus(context, other.userId)!!.body()!!.data.isBlockedByMe)
        assertEquals(listOf(other.petId), ModerationRepository.getBlockedUsers(context, 0, 20, null)!!.body()!!.data.map { it.id })

        logIn(other.email)
        assertTrue(ModerationRepository.getBlockStatus(context, me.userId)!!.body()!!.data.isBlockingMe)
        assertEquals(403, myPets().followPet(other.petId, me.petId).execute().code())

        logIn(me.email)
        assertTrue(ModerationRepository.unblockUser(context, other.userId)!!.isSuccessful)
        assertFalse(ModerationRepository.getBlockStatus(context, other.userId)!!.body()!!.data.isBlockedByMe)
    }

    @Test
    fun aPrivacyChangeIsSeenByAnotherUsersProfileRequest() {
        val owner = member("priv@example.com", "shy_pet")
        val viewer = member("view@example.com", "nosy_pet")
        assertFalse(profileOf(owner).isPetPrivate)

        logIn(owner.email)
        assertTrue(myPets().updatePetPrivacy(owner.petId, PrivacyRequest(true)).execute().body()!!.profile.isPetPrivate)

        logIn(viewer.email)
        var profile: Profile? = null
        PetsRepository.getProfileByUsername(context, owner.username, { profile = it.body()!!.profile }) { throw it }
        standIn.awaitMain { profile != null }
        assertTrue(profile!!.isPetPrivate)
    }
}
