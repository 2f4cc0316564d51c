package com.dradavia.zoopix.android.network.api

import android.app.Application
import android.content.Context
import com.dradavia.zoopix.android.AppDriver
import com.dradavia.zoopix.android.model.AwardType
import com.dradavia.zoopix.android.model.NotificationType
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.network.api.endpoint.MyPostsEndpoint
import com.dradavia.zoopix.android.network.api.request.PostRequest
import com.dradavia.zoopix.android.network.api.response.PostResponse
import com.dradavia.zoopix.android.repository.NotificationsRepository
import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.util.Preference_Prefs
import com.dradavia.zoopix.apiserver.PetRecord
import com.dradavia.zoopix.apiserver.UserRecord
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Posts, feed, notifications, pet show and share links: the app's repositories against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PostsStandInTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @get:Rule
    val standIn = AppDriver()
    private val server get() = standIn.server

    /** An account with one pet, made in the stand-in's store. */
    private fun account(name: String): PetRecord {
        val store = server.store
        val user = UserRecord(store.nextId(), name, "$name@example.com", "PET_OWNER", "local").also { store.users[it.id] = it }
        return PetRecord(store.nextId(), user.id, name, name.lowercase()).also { store.pets[it.id] = it; user.currentPetId = it.id }
    }

    /** Makes the app's later calls those of [pet]'s owner, with [pet] as the current pet. */
    private fun actAs(pet: PetRecord) {
        val prefs = Preference_Prefs.getInstance(context)
        prefs.putToken(server.store.openSession(server.store.users.getValue(pet.ownerId)))
        prefs.putCurrentPet(Pet(pet.id).apply { ownerId = pet.ownerId })
    }

    private fun publish(pet: PetRecord, title: String, category: String? = null): Post {
        actAs(pet)
        val request = PostRequest().apply { this.title = title; this.category = category; mediaKey = "$title.jpg"; mimeType = "image/jpeg" }
        return ServiceGenerator.createService(context, MyPostsEndpoint::class.java).publishPost(pet.id, request).execute().body()!!.data
    }

    @Test
    fun theFeedHoldsThePostsOfFollowedPetsNewestFirstInPages() {
        val ann = account("Ann")
        val bob = account("Bob")
        val cat = account("Cat")
        server.store.follows.follow(server.store::nextId, ann, bob)
        val first = publish(bob, "one")
        publish(cat, "not followed")
        val second = publish(bob, "two")
        publish(ann, "own")
        val feed = ServiceGenerator.createService(context, MyPostsEndpoint::class.java)
        val page1 = feed.getFeed(ann.id, 0, 1, null).execute().body()!!
        Thread.sleep(5)
        publish(bob, "newer than the first page")
        val page2 = feed.getFeed(ann.id, 1, 1, page1.pagination!!.timeline).execute().body()!!
        assertEquals(listOf(second.id, first.id), (page1.data + page2.data).map { it.id })
        assertEquals(2, page2.pagination!!.count)
    }

    @Test
    fun aLickAndACommentEachMakeANotificationForThePostsOwner() {
        val ann = account("Ann")
        val bob = account("Bob")
        val post = publish(ann, "nap")
        actAs(bob)
        PostsRepository.like(context, ann.ownerId, ann.id, post.id)
        PostsRepository.comment(context, ann.ownerId, ann.id, post.id, "so cute")
        actAs(ann)
        val unread = NotificationsRepository.getUnreadNotificationsCount(context).body()!!.data
        assertEquals(setOf(NotificationType.COMMENT, NotificationType.POST_LIKED), unread.map { it.type }.toSet())
        val notifications = NotificationsRepository.getNotifications(context, 0, 10, null)!!.body()!!.data.notifications
        assertEquals(listOf("POST_COMMENTED", "POST_LIKED"), notifications.map { it.type })
        assertEquals(listOf(bob.id, bob.id), notifications.map { it.emitterPetId })
        assertEquals(post.id, notifications.first().post!!.id)
        assertEquals(0, NotificationsRepository.getUnreadNotificationsCount(context).body()!!.data.size)
    }

    @Test
    fun closingAShowRanksItsEntriesByTheirVotesAndGivesTheAwards() {
        server.store.posts.showSeconds = 3
        val ann = account("Ann")
        val bob = account("Bob")
        val cat = account("Cat")
        val annEntry = publish(ann, "a", "petshow")
        val bobEntry = publish(bob, "b", "petshow")
        publish(cat, "c", "petshow")
        actAs(cat)
        PetShowRepository.vote(context, annEntry.id, 3)
        PetShowRepository.vote(context, bobEntry.id, 4)
        assertEquals(409, PetShowRepository.vote(context, bobEntry.id, 1).code())
        actAs(ann)
        PetShowRepository.vote(context, bobEntry.id, 5)
        assertEquals(listOf(bobEntry.id, annEntry.id), PetShowRepository.getCurrentStandings(context)!!.body()!!.data.map { it.id })

        Thread.sleep(server.store.posts.shows.values.single().endAt.time - System.currentTimeMillis() + 50)
        val result = PetShowRepository.getResults(context, 0, 10, null)!!.body()!!.data.single()
        assertEquals(bobEntry.id, result.petShowPost1Place!!.id)
        assertEquals(annEntry.id, result.petShowPost2Place!!.id)
        assertNull(result.petShowPost3Place)
        val awards = PetShowRepository.getAwards(context, bob.id, 0, 10, null).body()!!.data
        assertEquals(listOf(AwardType.Gold), awards.map { it.award })
    }

    @Test
    fun aPostIsFoundByItsShareHashWithoutAToken() {
        val post = publish(account("Ann"), "sunny")
        val hash = post.publicUrl.substringAfterLast('/')
        val reply = OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "unauthenticated/post/$hash").build()).execute()
        assertEquals(post.id, Gson().fromJson(reply.body()!!.string(), PostResponse::class.java).data.id)
    }
}
