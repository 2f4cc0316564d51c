/*
 * Stand-in for the Zoopix backend: search (SearchEndpoint: pets, posts and hashtags by text, with
 * the caller's search histories; the posts of a hashtag; the explore categories, their
 * sub-categories and the zootivities from data/explore.json, and their posts).
 */
package com.dradavia.zoopix.apiserver

import com.google.gson.JsonObject
import java.io.File
import java.util.Date

class ExploreData(val categories: List<JsonObject>, val zootivities: List<JsonObject>) {
    companion object {
        /** From the class path (the test build copies data/ there), else from stubs/api-server/data. */
        fun load(): ExploreData {
            val text = ExploreData::class.java.getResource("/api-server/explore.json")?.readText()
                ?: File("stubs/api-server/data/explore.json").readText()
            return gson.fromJson(text, ExploreData::class.java)
        }
    }
}

/** A zootivity (the app's SearchCategory2) with its share link and its host, the pet named by hostUsername. */
fun zootivityJson(store: Store, zootivity: JsonObject): JsonObject = zootivity.deepCopy().apply {
    addProperty("publicUrl", "${store.shareRoot}/p/zootivity/${get("_id").asString}")
    store.petByUsername(string("hostUsername").orEmpty())?.let { host ->
        addProperty("hostPetId", host.id)
        addProperty("hostUserId", host.ownerId)
        add("hostAvatar", gson.toJsonTree(avatarJson(store, host)))
    }
}

private val HASHTAG = Regex("""#(\w+)""")

fun searchRoutes(router: Router, store: Store) {
    val posts = store.posts

    fun <T> remember(history: HashMap<Int, LinkedHashSet<T>>, user: UserRecord, found: List<T>) = synchronized(posts) {
        val list = history.getOrPut(user.id) { LinkedHashSet() }
        found.reversed().forEach { list.remove(it); list.add(it) }
    }

    fun <T> history(history: HashMap<Int, LinkedHashSet<T>>, user: UserRecord): List<T> =
        synchronized(posts) { history[user.id]?.toList()?.reversed() ?: emptyList() }

    fun petsPage(call: Call, pets: List<PetRecord>) = page(call, pets, { it.createdAt }) { page -> page.map { petJson(store, it) } }

    fun postsPage(call: Call, list: List<PostRecord>, viewer: PetRecord) =
        page(call, list, { it.createdAt }) { page -> page.map { posts.postJson(it, viewer) } }

    fun hashtags(): Map<String, Int> = synchronized(posts) {
        posts.posts.values.flatMap { post -> HASHTAG.findAll(post.title.orEmpty()).map { it.groupValues[1].lowercase() }.distinct() }
    }.groupingBy { it }.eachCount()

    fun hashtagJson(name: String, count: Int) = mapOf("_id" to name.hashCode(), "name" to name, "hashtagCount" to count)

    fun newestFirst(filter: (PostRecord) -> Boolean) = synchronized(posts) { posts.posts.values.filter(filter).reversed() }

    router.route("GET", "users/me/search/pets") { call ->
        val user = store.requester(call)
        val term = call.query("search_term").orEmpty()
        val found = store.pets.values.filter { (it.name.contains(term, true) || it.username.contains(term, true)) && !blockedEitherWay(store, user.id, it.ownerId) }
        remember(posts.petsHistory, user, found.take(call.query("limit")?.toIntOrNull() ?: 20).map { it.id })
        petsPage(call, found)
    }

    router.route("GET", "users/me/search/pets/username") { call ->
        store.requester(call)
        val term = call.query("search_term").orEmpty().removePrefix("@")
        petsPage(call, store.pets.values.filter { it.username.startsWith(term, true) })
    }

    router.route("GET", "users/me/search/posts") { call ->
        val user = store.requester(call)
        val viewer = posts.actingPet(call)
        val term = call.query("search_term").orEmpty()
        val found = newestFirst { it.title.orEmpty().contains(term, true) || it.pet.username.contains(term, true) }
        if (term.isNotEmpty()) remember(posts.postsHistory, user, found.take(call.query("limit")?.toIntOrNull() ?: 20).map { it.id })
        postsPage(call, found, viewer)
    }

    router.route("GET", "users/me/search/hashtags") { call ->
        val user = store.requester(call)
        val term = call.query("search_term").orEmpty().removePrefix("#").lowercase()
        val found = hashtags().filterKeys { it.contains(term) }.entries.sortedByDescending { it.value }
        remember(posts.hashtagsHistory, user, found.take(call.query("limit")?.toIntOrNull() ?: 20).map { it.key })
        page(call, found, { Date(0) }) { page -> page.map { hashtagJson(it.key, it.value) } }
    }

    router.route("GET", "users/me/search/pets/history") { call ->
        petsPage(call, history(posts.petsHistory, store.requester(call)).mapNotNull { store.pets[it] })
    }

    router.route("GET", "users/me/search/posts/history") { call ->
        val list = history(posts.postsHistory, store.requester(call)).mapNotNull { posts.posts[it] }
        page(call, list, { Date(0) }) { page -> page.map { posts.postJson(it, posts.actingPet(call)) } }
    }

    router.route("GET", "users/me/search/hashtags/history") { call ->
        val counts = hashtags()
        val list = history(posts.hashtagsHistory, store.requester(call))
        page(call, list, { Date(0) }) { page -> page.map { hashtagJson(it, counts[it] ?: 0) } }
    }

    for ((path, history) in listOf("pets" to posts.petsHistory, "posts" to posts.postsHistory, "hashtags" to posts.hashtagsHistory)) {
        router.route("DELETE", "users/me/search/$path/history") { call ->
            val user = store.requester(call)
            synchronized(posts) { history.remove(user.id) }
            Reply.empty()
        }
    }

    router.route("GET", "users/me/search/posts/hashtag/{hashtag}") { call ->
        val viewer = posts.actingPet(call)
        val tag = call.path("hashtag").removePrefix("#").lowercase()
        postsPage(call, newestFirst { post -> HASHTAG.findAll(post.title.orEmpty()).any { it.groupValues[1].lowercase() == tag } }, viewer)
    }

    router.route("GET", "users/me/search/posts/category") { call ->
        store.requester(call)
        Reply.data(posts.explore.categories)
    }

    router.route("GET", "users/me/search/zootivities") { call ->
        store.requester(call)
        Reply.data(posts.explore.zootivities.map { zootivityJson(store, it) })
    }

    // searchByCategory and searchSubcategoryPosts: a category's posts (with its sub-categories'; a
    // pet type's are its species' pets' posts),
    // or with aggregation one sub-category's, in the sort dialog's order (sortBy; newest first without it).
    router.route("GET", "users/me/search/posts/category/{category}") { call ->
        val viewer = posts.actingPet(call)
        val term = call.path("category")
        val category = (posts.explore.categories + posts.explore.zootivities).firstOrNull { it.string("value") == term }
        val values = call.query("aggregation")?.let { setOf(it) }
            ?: (setOf(term) + (category?.getAsJsonArray("subcategories")?.map { it.asJsonObject.string("value") } ?: emptyList()))
        var list = newestFirst { (it.category in values || it.pet.species?.lowercase() in values) && (it.showId == null || term == PET_SHOW_CATEGORY) }
        // The winners: each closed show's first three places.
        if (term == "petshow-winners") list = synchronized(posts) { posts.shows.values.reversed().flatMap { it.places }.mapNotNull { posts.posts[it] } }
        when (call.query("sortBy")) {
            "most_licked" -> list = list.sortedByDescending { it.lickers.size }
            "less_licked" -> list = list.sortedBy { it.lickers.size }
            "oldest" -> list = list.reversed()
        }
        postsPage(call, list, viewer)
    }
}
