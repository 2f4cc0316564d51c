/*
 * Holds one pet profile for a screen as LiveData and fetches it through the repositories on
 * background threads. Each public load method compares the requested id with the id of the profile
 * already held, and starts a fetch only when they differ or nothing is held, clearing the old
 * profile first. Every fetch reports through the shared onSuccess and onError lambdas, which set
 * the profile, the not-found flag and the network state. Unfollowing changes the held profile at
 * once and puts the old status back if the server call does not succeed.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.network.api.response.ProfileResponse
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.repository.PetsRepository
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import java.io.IOException
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Response

class ProfileViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    var profile = MutableLiveData<Profile>()
    var profileNotFound = MutableLiveData<Boolean>()
    var networkStateLiveData = MutableLiveData<NetworkState>()

    init {
        // Observers see LOADING before any fetch has been started.
        networkStateLiveData.postValue(NetworkState.LOADING)
    }

    /**
     * Every repository fetch gets this as its success callback. A null response only marks the
     * state DONE and leaves the profile and the flag as they were. Any non-successful HTTP
     * response counts as a missing profile.
     */
    val onSuccess = { response: Response<ProfileResponse>? ->
        networkStateLiveData.postValue(NetworkState.DONE)

        response?.let {
            if (it.isSuccessful) {
                profile.postValue(it.body()?.profile)
                profileNotFound.postValue(false)
            } else {
                profile.postValue(null)
                profileNotFound.postValue(true)
            }
        }

        Unit
    }

    /**
     * An IOException only sets ERROR and keeps whatever profile is held. Any other throwable is
     * handled like a missing profile.
     */
    val onError = { t: Throwable ->
        if (t is IOException) {
            networkStateLiveData.postValue(NetworkState.ERROR)

        } else {
            profile.postValue(null)
            profileNotFound.postValue(true)
            networkStateLiveData.postValue(NetworkState.DONE)
        }
        Unit
    }

    /**
     * The pet is saved first because loadMyProfileInternal reads the current pet back from
     * UserUtils. The server-side switch runs in its own async block, with no order against the
     * profile fetch.
     */
    fun switchPet(selectedPet: Pet) {
        UserUtils.saveCurrentPet(getApplication(), selectedPet)
        loadMyProfileInternal()
        doAsync {
            MyPetsRepository.switchPet(getApplication(), selectedPet.id)
        }
    }

    /**
     * Does nothing unless a profile with a username is held. If the held profile is not the
     * current pet, it is fetched again by username; otherwise the user's own profile is reloaded.
     */
    fun reloadProfile() {
        val currentPet = UserUtils.getCurrentPet(getApplication())

        profile.value?.username?.let {
            if (profile.value?.id != currentPet?.id) {
                loadByUsername(it)
            } else {
                loadMyProfileInternal()
            }
        }
    }

    private fun loadMyProfileInternal() {
        doAsync {
            val currentPet = UserUtils.getCurrentPet(getApplication())
            currentPet?.let {
                MyPetsRepository.getProfile(getApplication(), it.id, onSuccess, onError)
            }
        }
    }

    /**
     * With nothing held, it always fetches. For example, if id 5 is held and the current pet is 7,
     * the profile is cleared and pet 7 is fetched; if 7 is held, nothing happens.
     */
    fun loadMyProfile() {
        val currentPet = UserUtils.getCurrentPet(getApplication())

        profile.value?.id?.let {
            if (currentPet == null || it != currentPet.id) {
                profile.postValue(null)
                loadMyProfileInternal()
            }
        } ?: loadMyProfileInternal()
    }

    /**
     * Posting null before the fetch keeps the previous pet's profile from showing while the new
     * one loads.
     */
    fun loadProfile(pet: Pet, fromSearch: Boolean = false) {
        profile.value?.id?.let {
            if (it != pet.id) {
                profile.postValue(null)
                loadPetProfile(pet, fromSearch)
            }
        } ?: loadPetProfile(pet, fromSearch)
    }

    private fun loadPetProfile(pet: Pet, fromSearch: Boolean = false) {
        doAsync {
            var source: String? = null
            if (fromSearch)
                source = "search"

            // The id-based call is used only when both ids are positive; otherwise the lookup
            // falls back to the username.
            if (pet.ownerId > 0 && pet.id > 0) {
                PetsRepository.getProfile(getApplication(), pet.ownerId, pet.id, source, onSuccess, onError)
            } else {
                PetsRepository.getProfileByUsername(getApplication(), pet.username, onSuccess, onError)
            }
        }
    }

    /**
     * The post's poster pet id is the one compared with the held profile id.
     */
    fun loadProfile(post: Post) {
        post.posterPetId.let {
            profile.value?.id?.let { profileId ->
                if (profileId != it) {
                    profile.postValue(null)
                    loadPostProfile(post)
                }
            } ?: loadPostProfile(post)
        }
    }

    private fun loadPostProfile(post: Post) {
        doAsync {
            PetsRepository.getProfile(getApplication(), post.posterPetOwnerId, post.posterPetId, onSuccess = onSuccess, onError = onError)
        }
    }

    /**
     * The userId is compared with the held profile's id, not with the username.
     */
    fun loadProfileByUsername(username: String, userId: Int) {
        profile.value?.id?.let {
            if (it != userId) {
                profile.postValue(null)
                loadByUsername(username)
            }
        } ?: loadByUsername(username)
    }

    private fun loadByUsername(username: String) {
        doAsync {
            PetsRepository.getProfileByUsername(getApplication(), username, onSuccess, onError)
        }
    }

    fun unfollowProfile() {
        profile.value?.let { updatedProfile ->
            val oldStatus = updatedProfile.followingStatus
            // This changes the object that is already held, so observers get the new status before
            // the server answers.
            updatedProfile.followingStatus = null
            profile.postValue(updatedProfile)

            //call the server to unfollow too
            UserUtils.getCurrentPet(getApplication())?.id?.let { currentPetId ->
                doAsync {
                    // Any exception becomes a null response, which the check below treats as a
                    // failure.
                    val response = try {
                        MyPetsRepository.unFollowPet(getApplication(), currentPetId, updatedProfile.id)
                    } catch (e: Exception) {
                        null
                    }
                    uiThread {
                        if (response?.isSuccessful != true) {
                            //something went wrong, reset data
                            updatedProfile.followingStatus = oldStatus
                            profile.postValue(updatedProfile)
                        } else if (oldStatus == "FOLLOW_ACCEPTED") {
                            // Only an accepted follow was counted, so only its end lowers the count.
                            updatedProfile.followersCount--
                            profile.postValue(updatedProfile)
                        }
                    }
                }
            }
        }
    }
}
