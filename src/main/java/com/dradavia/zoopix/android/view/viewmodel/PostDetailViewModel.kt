/*
 * Loads one post for a detail screen through four entry points: by hash or by post fields for
 * regular posts, and by hash or numeric id for pet show posts, each on a background thread. Every
 * one posts the post to postLiveData and false to postNotFound on a successful response, or true
 * on an error status. A null response changes neither value.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.repository.UnauthenticatedRepository
import org.jetbrains.anko.doAsync

/**
 * Passed as the source of the request when a post is opened from search.
 */
const val SOURCE_SEARCH = "search"

class PostDetailViewModel(application: Application) : AndroidViewModel(application) {

    var postLiveData = MutableLiveData<Post>()
    var postNotFound = MutableLiveData<Boolean>()

    fun loadPost(hash: String) {
        doAsync {
            val response = UnauthenticatedRepository.getPost(getApplication(), hash)

            if (response != null) {
                if (response.isSuccessful) {
                    // The body can be null, so observers may get a null post while postNotFound is
                    // false.
                    postLiveData.postValue(response.body()?.data)
                    postNotFound.postValue(false)
                } else {
                    // error
                    postNotFound.postValue(true)
                }
            }
        }
    }

    /**
     * The post supplies its poster's owner id, pet id and its own id; with fromSearch false the
     * source is null.
     */
    fun loadPost(post: Post, fromSearch: Boolean = false) {
        doAsync {
            val source = if (fromSearch) SOURCE_SEARCH else null

            val response = PostsRepository.getPost(getApplication(), post.posterPetOwnerId, post.posterPetId, post.id, source)

            if (response != null) {
                if (response.isSuccessful) {
                    postLiveData.postValue(response.body()?.data)
                    postNotFound.postValue(false)
                } else {
                    // error
                    postNotFound.postValue(true)
                }
            }
        }
    }

    /**
     * Uses the unauthenticated repository, whereas the id variant below goes through
     * PetShowRepository.
     */
    fun loadPetShowPost(hash: String) {
        doAsync {
            val response = UnauthenticatedRepository.getPetShowPost(getApplication(), hash)

            if (response != null) {
                if (response.isSuccessful) {
                    postLiveData.postValue(response.body()?.data)
                    postNotFound.postValue(false)
                } else {
                    // error
                    postNotFound.postValue(true)
                }
            }
        }
    }

    fun loadPetShowPost(postId: Int) {
        doAsync {
            val response = PetShowRepository.getPost(getApplication(), postId)

            if (response != null) {
                if (response.isSuccessful) {
                    postLiveData.postValue(response.body()?.data)
                    postNotFound.postValue(false)
                } else {
                    // error
                    postNotFound.postValue(true)
                }
            }
        }
    }
}
