/*
 * Stand-in for the Zoopix backend: the look-ups by share hash that need no token
 * (UnauthenticatedEndpoint: a profile, a post, a pet show entry, a zootivity) and the log upload
 * (LoggingEndpoint), kept in PostStore.logs.
 */
package com.dradavia.zoopix.apiserver

fun unauthenticatedRoutes(router: Router, store: Store) {
    val posts = store.posts

    // A profile's share link ends in the pet's id (Pet.publicUrl) or names its username.
    router.route("GET", "unauthenticated/pet/{hash}") { call ->
        val hash = call.path("hash")
        val pet = hash.toIntOrNull()?.let { store.pets[it] } ?: store.petByUsername(hash)
            ?: throw ApiException(404, "pet_not_found", "This pet was not found.")
        Reply.data(profileJson(store, pet))
    }

    for ((path, show) in listOf("unauthenticated/post/{hash}" to false, "unauthenticated/petshow-post/{hash}" to true)) {
        router.route("GET", path) { call ->
            val post = synchronized(posts) { posts.posts.values.firstOrNull { it.hash == call.path("hash") && (it.showId != null) == show } }
                ?: throw ApiException(404, "post_not_found", "This post was not found.")
            Reply.data(posts.postJson(post, null))
        }
    }

    router.route("GET", "unauthenticated/zootivity/{hash}") { call ->
        val hash = call.path("hash")
        val zootivity = posts.explore.zootivities.firstOrNull { it.get("_id")?.asString == hash || it.string("value") == hash }
            ?: throw ApiException(404, "zootivity_not_found", "This zootivity was not found.")
        Reply.data(zootivityJson(store, zootivity))
    }

    router.route("POST", "logs/") { call ->
        val body = call.json()
        synchronized(posts) { posts.logs += body.toString() }
        println("app log: $body")
        Reply.empty()
    }
}
