/*
 * Stand-in for the Zoopix backend: who follows whom. Following a private pet makes a pending
 * request that the pet's owner accepts or rejects; a public pet is followed at once.
 */
package com.dradavia.zoopix.apiserver

import java.util.Date

const val FOLLOW_PENDING = "FOLLOW_PENDING"
const val FOLLOW_ACCEPTED = "FOLLOW_ACCEPTED"

class FollowRecord(val id: Int, val followerId: Int, val followingId: Int, var status: String) {
    var updatedAt = Date()
}

class FollowStore {
    private val records = mutableListOf<FollowRecord>()

    @Synchronized
    fun find(followerId: Int, followingId: Int): FollowRecord? =
        records.firstOrNull { it.followerId == followerId && it.followingId == followingId }

    /** A new follow, or the one there is already. */
    @Synchronized
    fun follow(id: () -> Int, follower: PetRecord, following: PetRecord): FollowRecord =
        find(follower.id, following.id) ?: FollowRecord(
            id(), follower.id, following.id, if (following.isPetPrivate) FOLLOW_PENDING else FOLLOW_ACCEPTED
        ).also { records += it }

    @Synchronized
    fun remove(followerId: Int, followingId: Int): FollowRecord? =
        find(followerId, followingId)?.also { records.remove(it) }

    /** The follows of [petId]'s followers, newest first; [status] null for any. */
    @Synchronized
    fun followers(petId: Int, status: String? = FOLLOW_ACCEPTED): List<FollowRecord> =
        records.filter { it.followingId == petId && (status == null || it.status == status) }.sortedByDescending { it.updatedAt }

    @Synchronized
    fun following(petId: Int, status: String? = FOLLOW_ACCEPTED): List<FollowRecord> =
        records.filter { it.followerId == petId && (status == null || it.status == status) }.sortedByDescending { it.updatedAt }

    /** Drops every follow to and from the pets given (a deleted pet, a block). */
    @Synchronized
    fun removeBetween(pets: Collection<Int>, others: Collection<Int>? = null) {
        records.removeAll {
            (it.followerId in pets && (others == null || it.followingId in others)) ||
                    (it.followingId in pets && (others == null || it.followerId in others))
        }
    }

    /** Making a pet public accepts its pending requests. */
    @Synchronized
    fun acceptAll(petId: Int) {
        records.filter { it.followingId == petId && it.status == FOLLOW_PENDING }.forEach { it.status = FOLLOW_ACCEPTED; it.updatedAt = Date() }
    }
}

/** A page of [items] as the app's DataResponse with Pagination: offset and limit are item counts. */
fun pageReply(call: Call, items: List<Any?>, extra: Map<String, Any?> = emptyMap()): Reply {
    val offset = call.query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    val limit = call.query("limit")?.toIntOrNull()?.takeIf { it > 0 } ?: items.size.coerceAtLeast(1)
    val timeLine = call.query("time_line") ?: Store.isoDate(Date())
    return Reply.json(
        mapOf(
            "data" to items.drop(offset).take(limit),
            "pagination" to mapOf("timeLine" to timeLine, "limit" to limit, "offset" to offset, "count" to items.size)
        ) + extra
    )
}

/** The app's Following: one follow, seen from both ends. */
fun followingJson(store: Store, follow: FollowRecord): Map<String, Any?> {
    val follower = store.pets[follow.followerId]
    val following = store.pets[follow.followingId]
    return linkedMapOf(
        "_id" to follow.id,
        "followingStatus" to follow.status,
        "usernameFollowing" to following?.username,
        "followingId" to follow.followingId,
        "followingUserId" to following?.ownerId,
        "usernameFollower" to follower?.username,
        "followerId" to follow.followerId,
        "followerUserId" to follower?.ownerId
    )
}

/** The app's Follower: a pet of a follow list with the follow's status. */
fun followerJson(store: Store, pet: PetRecord, status: String?): Map<String, Any?> =
    petJson(store, pet) + ("followingStatus" to status)
