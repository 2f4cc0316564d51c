/*
 * Stand-in for the Zoopix backend: posts (MyPostsEndpoint: publish, edit, delete, a pet's posts,
 * the home feed of the pets one follows; PostsEndpoint: another pet's posts, licks and lickers,
 * comments with replies one level deep) and the stored media, served back by URL.
 */
package com.dradavia.zoopix.apiserver

import java.util.UUID

fun postsRoutes(router: Router, store: Store) {
    val posts = store.posts

    fun postsOf(petId: Int) = synchronized(posts) { posts.posts.values.filter { it.pet.id == petId && it.showId == null }.reversed() }

    fun postsPage(call: Call, list: List<PostRecord>, viewer: PetRecord?) =
        page(call, list, { it.createdAt }) { page -> page.map { posts.postJson(it, viewer) } }

    // publishPost: the PostRequest JSON names an uploaded media key; a multipart body brings the
    // file itself (part "file") with the same fields as text parts.
    router.route("POST", "users/me/pets/{petId}/posts/new") { call ->
        val user = store.requester(call)
        val pet = store.ownPet(user, call.pathInt("petId"))
        val fields: Map<String, String?>
        var file: Part? = null
        if (call.header("Content-Type")?.startsWith("multipart/") == true) {
            fields = call.parts.mapValues { (_, part) -> part.text.takeIf { part.fileName == null } }
            file = call.parts.values.firstOrNull { it.fileName != null }
        } else {
            fields = call.json().entrySet().associate { (key, value) -> key to (if (value.isJsonNull) null else value.asString) }
        }
        val mediaKey = file?.let { "${UUID.randomUUID()}-${it.fileName}" } ?: fields["mediaKey"]
            ?: throw ApiException(422, "validation_error", "A photo or video is missing.")
        val category = fields["category"]?.takeIf { it.isNotEmpty() }
        val post = synchronized(posts) {
            PostRecord(store.nextId(), pet, fields["title"], category).also { posts.posts[it.id] = it }
        }
        file?.let { posts.media[mediaKey] = MediaFile(it.contentType ?: "application/octet-stream", it.bytes) }
        post.mediaKey = mediaKey
        post.mimeType = fields["mimeType"] ?: file?.contentType ?: "image/jpeg"
        post.thumbKey = fields["mediaThumbKey"]
        post.audio = fields["audio"].toBoolean()
        post.imageWidth = fields["imageWidth"]?.toIntOrNull() ?: 0
        post.imageHeight = fields["imageHeight"]?.toIntOrNull() ?: 0
        post.zoopermartURL = fields["zoopermartURL"]
        post.needsLoveURL = fields["needsLoveURL"]
        posts.setPhotoTags(post, fields["petPhotoTags"], pet)
        // Publishing in the pet show category enters the post in the open show.
        if (category == PET_SHOW_CATEGORY) post.showId = posts.currentShow().id
        post.title?.let { posts.notifyMentions(it, pet, "POST_COMMENT_MENTION", post, null) }
        Reply.data(posts.postJson(post, pet), 201)
    }

    router.route("GET", "users/me/pets/{petId}/posts") { call ->
        val pet = store.ownPet(store.requester(call), call.pathInt("petId"))
        postsPage(call, postsOf(pet.id), pet)
    }

    // The home feed: the posts of the pets this pet follows, newest first, their pet show entries
    // among them (the app's feed rows link an entry to its pet show detail).
    router.route("GET", "users/me/pets/{petId}/feed") { call ->
        val pet = store.ownPet(store.requester(call), call.pathInt("petId"))
        val followed = store.follows(pet.id)
        val feed = synchronized(posts) { posts.posts.values.filter { it.pet.id in followed }.reversed() }
        postsPage(call, feed, pet)
    }

    // updatePostTitle and updatePostTags: the body says which.
    router.route("PUT", "users/me/pets/{petId}/posts/{postId}") { call ->
        val pet = store.ownPet(store.requester(call), call.pathInt("petId"))
        val post = posts.post(call.pathInt("postId")).takeIf { it.pet === pet }
            ?: throw ApiException(404, "post_not_found", "This post was not found.")
        val body = call.json()
        if (body.has("title")) post.title = body.string("title")
        if (body.has("needsLoveURL")) post.needsLoveURL = body.string("needsLoveURL")
        if (body.has("zoopermartURL")) post.zoopermartURL = body.string("zoopermartURL")
        if (body.has("petPhotoTags")) posts.setPhotoTags(post, body.string("petPhotoTags"), pet)
        Reply.data(posts.postJson(post, pet))
    }

    router.route("DELETE", "users/me/pets/{petId}/posts/{postId}") { call ->
        val pet = store.ownPet(store.requester(call), call.pathInt("petId"))
        val post = posts.post(call.pathInt("postId")).takeIf { it.pet === pet }
            ?: throw ApiException(404, "post_not_found", "This post was not found.")
        posts.deletePost(post)
        Reply.empty()
    }

    // The post owner's delete: any comment on one of their posts.
    router.route("DELETE", "users/me/pets/{petId}/posts/{postId}/comments/{commentId}") { call ->
        val pet = store.ownPet(store.requester(call), call.pathInt("petId"))
        val post = posts.post(call.pathInt("postId")).takeIf { it.pet === pet }
            ?: throw ApiException(404, "post_not_found", "This post was not found.")
        posts.deleteComment(posts.comment(post, call.pathInt("commentId")))
        Reply.empty()
    }

    fun postOf(call: Call, userParam: String, petParam: String): PostRecord {
        val post = posts.post(call.pathInt("postId"))
        if (post.pet.id != call.pathInt(petParam) || post.pet.ownerId != call.pathInt(userParam)) {
            throw ApiException(404, "post_not_found", "This post was not found.")
        }
        return post
    }

    router.route("GET", "users/{userId}/pets/{petId}/posts") { call ->
        val viewer = posts.actingPet(call)
        val pet = store.pets[call.pathInt("petId")]?.takeIf { it.ownerId == call.pathInt("userId") }
            ?: throw ApiException(404, "pet_not_found", "This pet was not found.")
        postsPage(call, postsOf(pet.id), viewer)
    }

    router.route("GET", "users/{userId}/pets/{petId}/posts/{postId}") { call ->
        val viewer = posts.actingPet(call)
        Reply.data(posts.postJson(postOf(call, "userId", "petId"), viewer))
    }

    router.route("POST", "users/{userId}/pets/{petId}/posts/{postId}/likes") { call ->
        val viewer = posts.actingPet(call)
        val post = postOf(call, "userId", "petId")
        if (synchronized(posts) { post.lickers.add(viewer.id) }) {
            posts.notify(post.pet, "POST_LIKED", "${viewer.username} licked your post.", viewer)?.apply { this.post = post }
        }
        Reply.empty()
    }

    router.route("DELETE", "users/{userId}/pets/{petId}/posts/{postId}/likes") { call ->
        val viewer = posts.actingPet(call)
        synchronized(posts) { postOf(call, "userId", "petId").lickers.remove(viewer.id) }
        Reply.empty()
    }

    router.route("GET", "users/{userId}/pets/{petId}/posts/{postId}/likes") { call ->
        val viewer = posts.actingPet(call)
        val lickers = postOf(call, "userId", "petId").lickers.toList().reversed()
        page(call, lickers, { java.util.Date(0) }) { page -> page.mapNotNull { posts.lickerJson(it, viewer) } }
    }

    // The comments of a post, oldest first, each with its replies; comment_id asks for the page that holds it.
    router.route("GET", "users/{userId}/pets/{petId}/posts/{postId}/comments") { call ->
        val viewer = posts.actingPet(call)
        commentsPage(call, store, postOf(call, "userId", "petId"), viewer, call.query("comment_id"))
    }

    router.route("GET", "users/{userId}/pets/{petId}/posts/{postId}/comments/{commentId}/replies") { call ->
        val viewer = posts.actingPet(call)
        val parent = posts.comment(postOf(call, "userId", "petId"), call.pathInt("commentId"))
        val replies = synchronized(posts) { posts.comments.values.filter { it.parentId == parent.id } }
        page(call, replies, { it.createdAt }) { page -> page.map { posts.commentJson(it, viewer) } }
    }

    // comment and replyComment: a reply names parentCommentId.
    router.route("POST", "users/{userId}/pets/{petId}/posts/{postId}/comments") { call ->
        val viewer = posts.actingPet(call)
        val post = postOf(call, "userId", "petId")
        val body = call.json()
        Reply.data(posts.commentJson(addComment(store, post, viewer, body.string("comment"), body.get("parentCommentId")?.asInt), viewer), 201)
    }

    router.route("DELETE", "users/{userId}/pets/{petId}/posts/{postId}/comments/{commentId}") { call ->
        val user = store.requester(call)
        val post = postOf(call, "userId", "petId")
        val comment = posts.comment(post, call.pathInt("commentId"))
        if (comment.pet.ownerId != user.id && post.pet.ownerId != user.id) {
            throw ApiException(403, "forbidden", "You can only delete your own comments.")
        }
        posts.deleteComment(comment)
        Reply.empty()
    }

    for (verb in listOf("POST", "DELETE")) {
        router.route(verb, "users/{userId}/pets/{petId}/posts/{postId}/comments/{commentId}/like") { call ->
            val viewer = posts.actingPet(call)
            val post = posts.post(call.pathInt("postId"))
            lickComment(store, posts.comment(post, call.pathInt("commentId")), viewer, verb == "POST")
            Reply.empty()
        }
    }

    router.route("GET", "users/{userId}/pets/{petId}/posts/{postId}/comments/{commentId}/likes") { call ->
        val viewer = posts.actingPet(call)
        val comment = posts.comment(postOf(call, "userId", "petId"), call.pathInt("commentId"))
        page(call, comment.lickers.toList().reversed(), { java.util.Date(0) }) { page -> page.mapNotNull { posts.lickerJson(it, viewer) } }
    }

    // deleteTag: the post's owner or the tagged pet's owner removes a photo tag.
    router.route("DELETE", "/api/users/{userId}/pets/{petId}/posts/{postId}/pet_photo_tag/{petPhotoTagId}") { call ->
        val user = store.requester(call)
        val post = postOf(call, "userId", "petId")
        val tagId = call.pathInt("petPhotoTagId")
        val removed = synchronized(posts) {
            post.photoTags.removeIf { tag ->
                tag.get("_id")?.asInt == tagId && (post.pet.ownerId == user.id || store.pets[tag.get("petId")?.asInt]?.ownerId == user.id)
            }
        }
        if (!removed) throw ApiException(404, "tag_not_found", "This tag was not found.")
        Reply.empty()
    }

    router.route("GET", "/media/{key}") { call ->
        val file = posts.media[call.path("key")] ?: throw ApiException(404, "not_found", "No such file.")
        Reply(200, file.bytes, file.contentType)
    }
}

const val PET_SHOW_CATEGORY = "petshow"

fun PostStore.deletePost(post: PostRecord) = synchronized(this) {
    posts.remove(post.id)
    comments.values.removeIf { it.post === post }
    notifications.removeIf { it.post === post }
    Unit
}

fun PostStore.deleteComment(comment: CommentRecord) = synchronized(this) {
    comments.values.removeIf { it === comment || it.parentId == comment.id }
    Unit
}

/** Adds a comment or a reply (replies go one level deep: a reply to a reply joins its parent) and notifies. */
fun addComment(store: Store, post: PostRecord, pet: PetRecord, text: String?, parentId: Int?): CommentRecord {
    val posts = store.posts
    if (text.isNullOrBlank()) throw ApiException(422, "validation_error", "The comment is empty.")
    val parent = parentId?.let { posts.comment(post, it) }
    val comment = synchronized(posts) {
        CommentRecord(store.nextId(), post, pet, text, parent?.let { it.parentId ?: it.id }).also { posts.comments[it.id] = it }
    }
    val show = post.showId != null
    posts.notify(post.pet, if (show) "PETSHOW_POST_COMMENTED" else "POST_COMMENTED", "${pet.username} commented: $text", pet)
        ?.apply { this.post = post; commentId = comment.id }
    parent?.takeIf { it.pet !== post.pet }?.let {
        posts.notify(it.pet, if (show) "PETSHOW_POST_COMMENTED_BY_SOMEONE_ELSE" else "POST_COMMENTED_BY_SOMEONE_ELSE",
            "${pet.username} replied: $text", pet)?.apply { this.post = post; commentId = comment.id }
    }
    posts.notifyMentions(text, pet, if (show) "PETSHOW_POST_COMMENT_MENTION" else "POST_COMMENT_MENTION", post, comment.id)
    return comment
}

fun lickComment(store: Store, comment: CommentRecord, pet: PetRecord, lick: Boolean) {
    val posts = store.posts
    val added = synchronized(posts) { if (lick) comment.lickers.add(pet.id) else comment.lickers.remove(pet.id) && false }
    if (added) {
        val type = if (comment.post.showId != null) "PETSHOW_COMMENT_LIKED" else "COMMENT_LIKED"
        posts.notify(comment.pet, type, "${pet.username} licked your comment.", pet)?.apply { post = comment.post; commentId = comment.id }
    }
}

/** The top-level comments of [post], oldest first; with [anchor], the page starts at that comment (or its parent). */
fun commentsPage(call: Call, store: Store, post: PostRecord, viewer: PetRecord, anchor: String?): Reply {
    val posts = store.posts
    val top = synchronized(posts) { posts.comments.values.filter { it.post === post && it.parentId == null } }
    val anchorId = anchor?.toIntOrNull()?.let { id -> posts.comments[id]?.let { it.parentId ?: it.id } }
    val list = anchorId?.let { id -> top.dropWhile { it.id != id } } ?: top
    return page(call, list, { it.createdAt }) { page -> page.map { posts.commentJson(it, viewer) } }
}
