/*
 * Stand-in for the Zoopix backend: moderation (ModerationEndpoint: block and unblock an account,
 * block status, the blocked list, reports of users and posts). A block ends the follows between
 * the two accounts' pets, and reaches the chat service (its members' isBlockedByMe), as the backend's does.
 */
package com.dradavia.zoopix.apiserver

import com.sendbird.android.PlatformApi

fun moderationRoutes(router: Router, store: Store) {
    router.route("POST", "users/me/moderation/users/{userId}/block") { call ->
        val user = store.requester(call)
        val other = otherUser(store, user, call)
        store.moderation.block(user.id, other.id)
        PlatformApi.blockUser(user.id.toString(), other.id.toString())
        store.follows.removeBetween(store.petsOf(user).map { it.id }, store.petsOf(other).map { it.id })
        Reply.empty()
    }

    router.route("DELETE", "users/me/moderation/users/{userId}/block") { call ->
        val user = store.requester(call)
        store.moderation.unblock(user.id, call.pathInt("userId"))
        PlatformApi.unblockUser(user.id.toString(), call.pathInt("userId").toString())
        Reply.empty()
    }

    router.route("GET", "users/me/moderation/blocked/users/{userId}") { call ->
        val user = store.requester(call)
        val other = call.pathInt("userId")
        Reply.data(mapOf("isBlockedByMe" to store.moderation.isBlocking(user.id, other), "isBlockingMe" to store.moderation.isBlocking(other, user.id)))
    }

    // The pets of the accounts the caller blocks, the latest block first.
    router.route("GET", "users/me/moderation/blocked/users") { call ->
        val user = store.requester(call)
        val pets = store.moderation.blockedBy(user.id).flatMap { id -> store.users[id]?.let { store.petsOf(it) }.orEmpty() }
        pageReply(call, pets.map { petJson(store, it) })
    }

    router.route("POST", "users/me/moderation/users/{userId}/report") { call ->
        val user = store.requester(call)
        report(store, user, call, "user", otherUser(store, user, call).id)
    }

    router.route("POST", "users/me/moderation/posts/{postId}/report") { call ->
        val user = store.requester(call)
        report(store, user, call, "post", call.pathInt("postId"))
    }
}

private fun otherUser(store: Store, user: UserRecord, call: Call): UserRecord {
    val other = store.users[call.pathInt("userId")] ?: throw ApiException(404, "user_not_found", "This user was not found.")
    if (other.id == user.id) throw ApiException(422, "validation_error", "You can't do this to yourself.")
    return other
}

private fun report(store: Store, user: UserRecord, call: Call, kind: String, targetId: Int): Reply {
    val body = call.json()
    val reason = body.string("reason")?.takeIf { it.isNotBlank() } ?: throw ApiException(422, "validation_error", "Please choose a reason.")
    store.moderation.report(Report(user.id, kind, targetId, reason, body.string("description"), body.get("petId")?.asInt ?: 0))
    return Reply.empty(201)
}
