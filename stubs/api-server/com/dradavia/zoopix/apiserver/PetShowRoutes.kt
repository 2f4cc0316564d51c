/*
 * Stand-in for the Zoopix backend: the weekly pet show (PetShowEndpoint). A show runs for
 * PostStore.showSeconds (system property zoopix.petshow.seconds); posts published in the
 * "petshow" category enter the open one, pets vote 1-5 (one vote per pet and post), and when its
 * time is up the show closes: its entries are ranked by their votes and the best ten get awards.
 */
package com.dradavia.zoopix.apiserver

fun petShowRoutes(router: Router, store: Store) {
    val posts = store.posts

    fun entry(call: Call): PostRecord =
        posts.post(call.pathInt("postId")).takeIf { it.showId != null } ?: throw ApiException(404, "post_not_found", "This entry was not found.")

    router.route("GET", "petshows/status") { call ->
        store.requester(call)
        val show = posts.currentShow()
        // In the break between two shows none is open: the next one is the show that starts after it.
        if (java.util.Date().before(show.startAt)) return@route Reply.data(mapOf("current" to null, "next" to posts.showJson(show)))
        val next = ShowRecord(0, show.endAt, java.util.Date(show.endAt.time + posts.showSeconds * 1000), "Next Pet Show")
        Reply.data(mapOf("current" to posts.showJson(show), "next" to posts.showJson(next)))
    }

    // The open show's entries, newest first; an aggregation that names a species (the pet-type
    // filter's "dog", "cat", ...) keeps that species' pets' entries, any other (all_pets) keeps all.
    router.route("GET", "petshows/feed") { call ->
        val viewer = posts.actingPet(call)
        val show = posts.currentShow()
        val species = store.seed.speciesNamed(call.query("aggregation"))?.name
        val list = synchronized(posts) { posts.entries(show).reversed().filter { species == null || it.pet.species == species } }
        page(call, list, { it.createdAt }) { page -> page.map { posts.postJson(it, viewer) } }
    }

    router.route("GET", "petshows/results/current_standings") { call ->
        store.requester(call)
        val standings = synchronized(posts) { posts.standings(posts.currentShow()).filter { it.votes.isNotEmpty() } }
        Reply.data(standings.take(10).mapIndexed { index, post -> posts.winnerJson(post) + ("ranking" to index + 1) })
    }

    router.route("POST", "petshows/posts/{postId}/votePost") { call ->
        val viewer = posts.actingPet(call)
        val post = entry(call)
        val vote = call.json().get("vote")?.asInt ?: 0
        if (vote !in 1..5) throw ApiException(422, "validation_error", "A vote is 1 to 5.")
        if (store.users[viewer.ownerId]?.isEmailVerified != true) throw ApiException(403, "email_not_verified", "Please verify your email to vote.")
        if (post.showId != posts.currentShow().id) throw ApiException(409, "petshow_closed", "This pet show is closed.")
        synchronized(posts) {
            if (post.votes.containsKey(viewer.id)) throw ApiException(409, "already_voted", "You have voted for this post already.")
            post.votes[viewer.id] = vote
        }
        Reply.data(linkedMapOf(
            "_id" to post.id * 1000 + viewer.id, "vote" to vote, "createdAt" to Store.isoDate(java.util.Date()),
            "petShowPostId" to post.id, "petShowId" to post.showId, "userId" to viewer.ownerId,
            "rate" to post.rate, "votes" to post.votes.size
        ))
    }

    router.route("GET", "petshows/posts/{postId}") { call ->
        Reply.data(posts.postJson(entry(call), posts.actingPet(call)))
    }

    router.route("DELETE", "petshows/posts/{postId}") { call ->
        val user = store.requester(call)
        val post = entry(call).takeIf { it.pet.ownerId == user.id } ?: throw ApiException(403, "forbidden", "This entry is not yours.")
        posts.deletePost(post)
        Reply.empty()
    }

    router.route("GET", "petshows/posts/{postId}/comments") { call ->
        commentsPage(call, store, entry(call), posts.actingPet(call), call.query("petshow_comment_id"))
    }

    router.route("POST", "petshows/posts/{postId}/comments") { call ->
        val viewer = posts.actingPet(call)
        Reply.data(posts.commentJson(addComment(store, entry(call), viewer, call.json().string("comment"), null), viewer), 201)
    }

    for (verb in listOf("POST", "DELETE")) {
        router.route(verb, "petshows/posts/{postId}/comments/{commentId}/like") { call ->
            lickComment(store, posts.comment(entry(call), call.pathInt("commentId")), posts.actingPet(call), verb == "POST")
            Reply.empty()
        }
    }

    router.route("GET", "petshows/posts/{postId}/comments/{commentId}/likes") { call ->
        val viewer = posts.actingPet(call)
        val comment = posts.comment(entry(call), call.pathInt("commentId"))
        page(call, comment.lickers.toList().reversed(), { java.util.Date(0) }) { page -> page.mapNotNull { posts.lickerJson(it, viewer) } }
    }

    // deleteComment (the entry's owner, any comment) and deleteMyComment (the commenter's own).
    router.route("DELETE", "petshows/me/posts/{postId}/comments/{commentId}") { call ->
        val user = store.requester(call)
        val post = entry(call).takeIf { it.pet.ownerId == user.id } ?: throw ApiException(403, "forbidden", "This entry is not yours.")
        posts.deleteComment(posts.comment(post, call.pathInt("commentId")))
        Reply.empty()
    }

    router.route("DELETE", "petshows/posts/{postId}/comments/{commentId}") { call ->
        val user = store.requester(call)
        val comment = posts.comment(entry(call), call.pathInt("commentId"))
        if (comment.pet.ownerId != user.id) throw ApiException(403, "forbidden", "This comment is not yours.")
        posts.deleteComment(comment)
        Reply.empty()
    }

    // Closed shows, newest first, with their first three places.
    router.route("GET", "petshows/results") { call ->
        store.requester(call)
        posts.currentShow()
        val closed = synchronized(posts) { posts.shows.values.filter { it.isClosed }.reversed() }
        page(call, closed, { it.closedAt!! }) { page -> page.map { posts.resultJson(it) } }
    }

    router.route("GET", "petshows/recent-winners") { call ->
        store.requester(call)
        posts.currentShow()
        Reply.data(synchronized(posts) { posts.shows.values.filter { it.isClosed && it.places.isNotEmpty() }.reversed().take(3).map { posts.resultJson(it) } })
    }

    router.route("GET", "petshows/awards/pets/{petId}") { call ->
        store.requester(call)
        posts.currentShow()
        val petId = call.pathInt("petId")
        page(call, synchronized(posts) { posts.awards.filter { it.petId == petId }.reversed() }, { it.createdAt }) { page -> page.map { posts.awardJson(it) } }
    }

    // The awards of the caller's current pet from the last closed show.
    router.route("GET", "petshows/newest-award") { call ->
        val pet = posts.actingPet(call)
        posts.currentShow()
        val last = synchronized(posts) { posts.shows.values.lastOrNull { it.isClosed } }
        Reply.data(synchronized(posts) { posts.awards.filter { it.petId == pet.id && it.show === last }.map { posts.awardJson(it) } })
    }

    router.route("GET", "petshows/top-awards") { call ->
        store.requester(call)
        posts.currentShow()
        val counts = synchronized(posts) { posts.awards.groupingBy { it.petId }.eachCount() }.entries
            .sortedByDescending { it.value }.mapNotNull { (petId, count) -> store.pets[petId]?.let { it to count } }
        page(call, counts, { java.util.Date(0) }) { page ->
            page.map { (pet, count) -> mapOf("ranking" to counts.indexOfFirst { it.first === pet } + 1, "pet" to petJson(store, pet), "awardsCount" to count) }
        }
    }

    // getHistory (the show's entries, best first) and getPetshowFromHistory ({"petShow": ...}) share this path.
    router.route("GET", "petshows/{petShowId}/posts") { call ->
        val viewer = posts.actingPet(call)
        val show = posts.shows[call.pathInt("petShowId")] ?: throw ApiException(404, "petshow_not_found", "This pet show was not found.")
        if (call.query("offset") == null) return@route Reply.json(mapOf("petShow" to posts.showJson(show)))
        page(call, synchronized(posts) { posts.standings(show) }, { it.createdAt }) { page -> page.map { posts.postJson(it, viewer) } }
    }
}
