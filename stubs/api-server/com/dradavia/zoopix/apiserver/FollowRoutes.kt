/*
 * Stand-in for the Zoopix backend: follows (MyPetsEndpoint and PetsEndpoint: follow, unfollow,
 * follower and following lists, follow requests, find-friends suggestions, e-mail and Facebook
 * contact matches, chat friends). A private pet's lists are shown to its owner and its accepted followers only.
 */
package com.dradavia.zoopix.apiserver

fun followRoutes(router: Router, store: Store) {
    router.route("POST", "users/me/pets/{petId}/following/{petToFollowId}") { call ->
        val user = store.requester(call)
        val pet = store.ownPet(user, call.pathInt("petId"))
        val target = store.pets[call.pathInt("petToFollowId")]?.takeIf { it.id != pet.id }
            ?: throw ApiException(404, "pet_not_found", "This pet was not found.")
        if (store.moderation.isBlocking(user.id, target.ownerId) || store.moderation.isBlocking(target.ownerId, user.id)) {
            throw ApiException(403, "user_blocked", "You can't follow this pet.")
        }
        val follow = store.follows.follow(store::nextId, pet, target)
        store.posts.notify(target, if (follow.status == FOLLOW_PENDING) "FOLLOW_REQUEST" else "FOLLOW",
            if (follow.status == FOLLOW_PENDING) "${pet.username} asked to follow ${target.username}." else "${pet.username} followed ${target.username}.", pet)
        Reply.data(followingJson(store, follow))
    }

    router.route("DELETE", "users/me/pets/{petId}/following/{petToFollowId}") { call ->
        val user = store.requester(call)
        val pet = store.ownPet(user, call.pathInt("petId"))
        val follow = store.follows.remove(pet.id, call.pathInt("petToFollowId"))
            ?: throw ApiException(404, "not_following", "You don't follow this pet.")
        follow.status = ""
        Reply.data(followingJson(store, follow))
    }

    router.route("GET", "users/me/pets/{petId}/followers") { call ->
        val pet = store.ownPet(store.requester(call), call.pathInt("petId"))
        pageReply(call, store.follows.followers(pet.id).mapNotNull { f -> store.pets[f.followerId]?.let { followerJson(store, it, f.status) } })
    }

    // getFollowings and getMyFollowing: hide_own leaves out the caller's other pets, status[] picks
    // accepted or pending follows, search_term matches name or username, chat_status[] the owners' chat setting.
    router.route("GET", "users/me/pets/{petId}/following") { call ->
        val user = store.requester(call)
        val pet = store.ownPet(user, call.pathInt("petId"))
        val hideOwn = call.query("hide_own").toBoolean()
        val term = call.query("search_term")?.trim()?.lowercase().orEmpty()
        val chat = call.query("chat_status[]")?.toBooleanStrictOrNull()
        val follows = store.follows.following(pet.id, call.query("status[]") ?: FOLLOW_ACCEPTED)
        pageReply(call, follows.mapNotNull { f -> store.pets[f.followingId]?.let { it to f.status } }.filter { (p, _) ->
            !(hideOwn && p.ownerId == user.id) &&
                    (term.isEmpty() || p.name.lowercase().contains(term) || p.username.lowercase().contains(term)) &&
                    (chat == null || store.users[p.ownerId]?.chatEnabled == chat)
        }.map { (p, status) -> followerJson(store, p, status) })
    }

    // The pets to chat with: those the caller's pet follows or is followed by, with their owners' chat setting.
    router.route("GET", "users/me/pets/{petId}/chat-friends") { call ->
        val user = store.requester(call)
        val pet = store.ownPet(user, call.pathInt("petId"))
        val term = call.query("search_term")?.trim()?.lowercase().orEmpty()
        val ids = (store.follows.following(pet.id).map { it.followingId } + store.follows.followers(pet.id).map { it.followerId }).distinct()
        pageReply(call, ids.mapNotNull { store.pets[it] }.filter {
            it.ownerId != user.id && !blockedEitherWay(store, user.id, it.ownerId) &&
                    (term.isEmpty() || it.name.lowercase().contains(term) || it.username.lowercase().contains(term))
        }.map { petJson(store, it) + ("chatEnabled" to (store.users[it.ownerId]?.chatEnabled ?: false)) })
    }

    router.route("GET", "users/me/pets/{petId}/followers/requests") { call ->
        val pet = store.ownPet(store.requester(call), call.pathInt("petId"))
        pageReply(call, requests(store, pet))
    }

    // The request id is the requesting pet's id (the app passes the Follower's id).
    for (action in listOf("accept", "reject")) {
        router.route("PUT", "users/me/pets/{petId}/followers/requests/{followRequestId}/$action") { call ->
            val pet = store.ownPet(store.requester(call), call.pathInt("petId"))
            val follow = store.follows.find(call.pathInt("followRequestId"), pet.id)?.takeIf { it.status == FOLLOW_PENDING }
                ?: throw ApiException(404, "follow_request_not_found", "This follow request was not found.")
            if (action == "accept") {
                follow.status = FOLLOW_ACCEPTED
                follow.updatedAt = java.util.Date()
                store.pets[follow.followerId]?.let { store.posts.notify(it, "FOLLOW", "${pet.username} accepted the follow request of ${it.username}.", pet) }
            } else {
                store.follows.remove(follow.followerId, pet.id)
            }
            pageReply(call, requests(store, pet))
        }
    }

    // Pets the caller's pet neither follows nor asked to follow, the most followed first.
    router.route("GET", "users/me/pets/{petId}/find-friends") { call ->
        val user = store.requester(call)
        val pet = store.ownPet(user, call.pathInt("petId"))
        val known = store.follows.following(pet.id, null).map { it.followingId }.toSet()
        val pets = synchronized(store) { store.pets.values.toList() }
            .filter { it.ownerId != user.id && it.id !in known && !blockedEitherWay(store, user.id, it.ownerId) }
            .sortedByDescending { store.follows.followers(it.id).size }
        pageReply(call, pets.map { petJson(store, it) }, mapOf("isEngaged" to known.isNotEmpty()))
    }

    // The pets of accounts among the caller's uploaded contacts: by e-mail, or by Facebook id (a
    // Facebook account here is known by the token it signed up with).
    for (source in listOf("email", "facebook")) {
        router.route("GET", "users/me/pets/{petId}/find-contacts/$source") { call ->
            val user = store.requester(call)
            val pet = store.ownPet(user, call.pathInt("petId"))
            val contacts = synchronized(store.accounts) { store.accounts.contacts[user.id].orEmpty().toList() }
            val owners = synchronized(store) { store.users.values.toList() }.filter { other ->
                other.id != user.id && !blockedEitherWay(store, user.id, other.id) && contacts.any {
                    if (source == "email") other.email.isNotEmpty() && it["email"].equals(other.email, ignoreCase = true)
                    else other.provider == "facebook" && it["facebookId"] != null && it["facebookId"] == other.providerToken
                }
            }.map { it.id }.toSet()
            val pets = synchronized(store) { store.pets.values.filter { it.ownerId in owners } }
            pageReply(call, pets.map { petJson(store, it) + ("followingStatus" to store.follows.find(pet.id, it.id)?.status) })
        }
    }

    for (list in listOf("followers", "following")) {
        router.route("GET", "users/{userId}/pets/{petId}/$list") { call ->
            val user = store.requester(call)
            val pet = otherPet(store, user, call)
            val viewer = viewerPetId(store, user, call)
            if (pet.isPetPrivate && pet.ownerId != user.id && viewer?.let { store.follows.find(it, pet.id)?.status } != FOLLOW_ACCEPTED) {
                throw ApiException(403, "pet_is_private", "This pet is private.")
            }
            val follows = if (list == "followers") store.follows.followers(pet.id) else store.follows.following(pet.id)
            pageReply(call, follows.mapNotNull { f ->
                store.pets[if (list == "followers") f.followerId else f.followingId]
                    ?.let { followerJson(store, it, viewer?.let { v -> store.follows.find(v, it.id)?.status }) }
            })
        }
    }
}

private fun requests(store: Store, pet: PetRecord) =
    store.follows.followers(pet.id, FOLLOW_PENDING).mapNotNull { f -> store.pets[f.followerId]?.let { followerJson(store, it, f.status) } }

fun blockedEitherWay(store: Store, userId: Int, otherId: Int) =
    store.moderation.isBlocking(userId, otherId) || store.moderation.isBlocking(otherId, userId)
