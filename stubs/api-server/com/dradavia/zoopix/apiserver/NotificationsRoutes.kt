/*
 * Stand-in for the Zoopix backend: the notifications the server made for the caller's pets
 * (NotificationsEndpoint: the list, which marks them read, and the unread count by type, each
 * type's count aggregated).
 */
package com.dradavia.zoopix.apiserver

fun notificationsRoutes(router: Router, store: Store) {
    val posts = store.posts

    router.route("GET", "users/me/notifications") { call ->
        val user = store.requester(call)
        posts.currentShow()
        val mine = synchronized(posts) { posts.notifications.filter { it.userId == user.id }.reversed() }
        val offset = call.query("offset")?.toIntOrNull() ?: 0
        val limit = call.query("limit")?.toIntOrNull() ?: 20
        val shown = mine.drop(offset).take(limit)
        // Unread pet show results stay on top until they have been seen once.
        val highlighted = shown.filter { !it.read && it.type.startsWith("PETSHOW_WINNER") }
        val data = mapOf(
            "notifications" to (shown - highlighted.toSet()).map { posts.notificationJson(it) },
            "highlighted" to highlighted.map { posts.notificationJson(it) }
        )
        synchronized(posts) { shown.forEach { it.read = true } }
        Reply.data(data)
    }

    router.route("GET", "users/me/notifications/unread-count") { call ->
        val user = store.requester(call)
        posts.currentShow()
        val unread = synchronized(posts) { posts.notifications.filter { it.userId == user.id && !it.read } }
        Reply.data(unread.groupingBy { notificationGroup(it.type) }.eachCount().map { (type, count) -> mapOf("type" to type, "count" to count, "isAggregated" to true) })
    }
}

/** The app's NotificationType of a notification type. */
fun notificationGroup(type: String): String = when {
    type.startsWith("PETSHOW") -> "PETSHOW"
    type == "POST_LIKED" || type.endsWith("COMMENT_LIKED") -> "POST_LIKED"
    type.endsWith("MENTION") -> "MENTION"
    type.contains("COMMENTED") -> "COMMENT"
    type.startsWith("FOLLOW") -> "FOLLOW"
    type == "PET_TAGGED_IN_PHOTO" || type == "ZOOPIX_NEWS" -> type
    type == "PET_BIRTHDAY" -> "BIRTHDAY"
    else -> "OTHER"
}
