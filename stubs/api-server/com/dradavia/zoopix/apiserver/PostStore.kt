/*
 * Stand-in for the Zoopix backend: the store of posts and what hangs on them (media files, licks,
 * comments and their licks, pet show entries and votes, the shows themselves, awards, the
 * notifications the server makes, search histories), held by Store.posts, and the JSON shapes of
 * the app's Post, Comment, Licker, ZoopixNotification and pet show classes.
 */
package com.dradavia.zoopix.apiserver

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID

class MediaFile(val contentType: String, val bytes: ByteArray)

class PostRecord(val id: Int, val pet: PetRecord, var title: String?, val category: String?) {
    val createdAt = Date()
    val hash: String = UUID.randomUUID().toString().replace("-", "").take(12)
    var mediaKey: String? = null
    var mimeType: String? = null
    var thumbKey: String? = null
    var audio = false
    var imageWidth = 0
    var imageHeight = 0
    var zoopermartURL: String? = null
    var needsLoveURL: String? = null
    /** The app's PetTag objects (petId, x, y, ...), each with its own _id. */
    val photoTags = mutableListOf<com.google.gson.JsonObject>()
    /** The show this post was entered in (published in the "petshow" category). */
    var showId: Int? = null
    val lickers = LinkedHashSet<Int>()
    /** Voter pet id to vote (1-5). */
    val votes = LinkedHashMap<Int, Int>()
    var ranking = 0

    val rate: Double get() = if (votes.isEmpty()) 0.0 else votes.values.average()
}

class CommentRecord(val id: Int, val post: PostRecord, val pet: PetRecord, val text: String, val parentId: Int?) {
    val createdAt = Date()
    val lickers = LinkedHashSet<Int>()
}

class ShowRecord(val id: Int, val startAt: Date, val endAt: Date, val title: String) {
    var isClosed = false
    /** Post ids of the first three places, once closed. */
    var places: List<Int> = emptyList()
    var closedAt: Date? = null
}

class AwardRecord(val id: Int, val petId: Int, val show: ShowRecord, val post: PostRecord, val award: String, val ranking: Int) {
    val createdAt = Date()
}

class NotificationRecord(val id: Int, val userId: Int, val petId: Int, val type: String, val message: String, var emitter: PetRecord?) {
    val createdAt = Date()
    var read = false
    var post: PostRecord? = null
    var commentId: Int? = null
    var showId: Int? = null
}

class PostStore(private val store: Store) {
    val posts = LinkedHashMap<Int, PostRecord>()
    val comments = LinkedHashMap<Int, CommentRecord>()
    val media = HashMap<String, MediaFile>()
    val shows = LinkedHashMap<Int, ShowRecord>()
    val awards = mutableListOf<AwardRecord>()
    val notifications = mutableListOf<NotificationRecord>()
    /** Per user: the pets, posts and hashtags their searches found, newest first. */
    val petsHistory = HashMap<Int, LinkedHashSet<Int>>()
    val postsHistory = HashMap<Int, LinkedHashSet<Int>>()
    val hashtagsHistory = HashMap<Int, LinkedHashSet<String>>()
    val logs = mutableListOf<String>()
    /** The explore categories and zootivities (data/explore.json). */
    val explore: ExploreData = ExploreData.load()

    /** The length of a pet show in seconds: the system property zoopix.petshow.seconds, a week without it. */
    var showSeconds: Long = System.getProperty("zoopix.petshow.seconds")?.toLongOrNull() ?: 7 * 24 * 3600L
    /** The break between two shows in seconds (system property zoopix.petshow.break.seconds, none without it). */
    var breakSeconds: Long = System.getProperty("zoopix.petshow.break.seconds")?.toLongOrNull() ?: 0L

    /** The pet a call acts as: Requester-Pet-Id, else the caller's current pet. */
    fun actingPet(call: Call): PetRecord {
        val user = store.requester(call)
        val id = call.header("Requester-Pet-Id")?.toIntOrNull() ?: user.currentPetId
        return id?.let { store.pets[it] } ?: throw ApiException(403, "requester_petid_not_valid", "Please choose a pet first.")
    }

    fun post(id: Int): PostRecord = posts[id] ?: throw ApiException(404, "post_not_found", "This post was not found.")

    fun comment(post: PostRecord, id: Int): CommentRecord =
        comments[id]?.takeIf { it.post === post } ?: throw ApiException(404, "comment_not_found", "This comment was not found.")

    /** The open show; a show whose time is up is closed (results, awards) and the next one opens, after the break. */
    @Synchronized
    fun currentShow(): ShowRecord {
        val now = Date()
        val open = shows.values.lastOrNull()
        if (open != null && now.before(open.endAt)) return open
        if (open != null) close(open)
        val start = open?.endAt?.let { Date(it.time + breakSeconds * 1000) }?.takeIf { now.time - it.time < showSeconds * 1000 } ?: now
        return ShowRecord(store.nextId(), start, Date(start.time + showSeconds * 1000), "Pet Show #${shows.size + 1}")
            .also { shows[it.id] = it }
    }

    fun entries(show: ShowRecord): List<PostRecord> = posts.values.filter { it.showId == show.id }

    /** The entries of a show by the votes they got: best rate first, then most votes, then the earlier entry. */
    fun standings(show: ShowRecord): List<PostRecord> = entries(show)
        .sortedWith(compareByDescending<PostRecord> { it.rate }.thenByDescending { it.votes.size }.thenBy { it.id })

    private fun close(show: ShowRecord) {
        val ranked = standings(show).filter { it.votes.isNotEmpty() }
        ranked.forEachIndexed { index, post -> post.ranking = index + 1 }
        show.places = ranked.take(3).map { it.id }
        ranked.take(10).forEachIndexed { index, post ->
            val award = when (index) { 0 -> "gold"; 1 -> "silver"; 2 -> "bronce"; else -> "top10" }
            awards += AwardRecord(store.nextId(), post.pet.id, show, post, award, index + 1)
            val type = if (index < 3) "PETSHOW_WINNER_${index + 1}_PLACE" else "PETSHOW_WINNER_RIBBON"
            // The app opens the emitter's profile on a winner notification: the winning pet's own.
            notify(post.pet, type, "${post.pet.name} placed #${index + 1} in ${show.title}!", null)?.apply {
                this.post = post; showId = show.id; emitter = post.pet
            }
        }
        show.isClosed = true
        show.closedAt = Date()
    }

    /** Sets a post's photo tags from the JSON array the app sends; newly tagged pets are notified. */
    fun setPhotoTags(post: PostRecord, json: String?, tagger: PetRecord) {
        val tags = json?.let { runCatching { com.google.gson.JsonParser.parseString(it).asJsonArray }.getOrNull() } ?: return
        val before = synchronized(this) { post.photoTags.map { it.get("petId")?.asInt }.toSet() }
        val added = tags.map { it.asJsonObject }.map { tag ->
            tag.apply {
                if ((get("_id")?.asInt ?: 0) == 0) addProperty("_id", store.nextId())
                addProperty("postId", post.id); addProperty("taggerPetId", tagger.id)
            }
        }
        synchronized(this) { post.photoTags.clear(); post.photoTags += added }
        added.mapNotNull { store.pets[it.get("petId")?.asInt] }.filter { it.id !in before }.forEach {
            notify(it, "PET_TAGGED_IN_PHOTO", "${tagger.username} tagged ${it.username} in a photo.", tagger)?.apply { this.post = post }
        }
    }

    /** Makes a notification for [pet]'s owner; none when a pet's own owner did it. */
    @Synchronized
    fun notify(pet: PetRecord, type: String, message: String, emitter: PetRecord?): NotificationRecord? {
        if (emitter != null && emitter.ownerId == pet.ownerId) return null
        return NotificationRecord(store.nextId(), pet.ownerId, pet.id, type, message, emitter).also { notifications += it }
    }

    /** Notifies each pet named @username in [text]. */
    fun notifyMentions(text: String, emitter: PetRecord, type: String, post: PostRecord, commentId: Int?) {
        Regex("""@([\w.]+)""").findAll(text).mapNotNull { store.petByUsername(it.groupValues[1]) }.distinct().forEach {
            notify(it, type, "${emitter.username} mentioned ${it.username}.", emitter)?.apply {
                this.post = post; this.commentId = commentId
            }
        }
    }

    fun mediaUrl(key: String?): String? = key?.let { "${store.root}/media/$it" }

    fun postJson(post: PostRecord, viewer: PetRecord?): Map<String, Any?> {
        val pet = post.pet
        val show = post.showId?.let { shows[it] }
        val image = mediaUrl(if (post.mimeType?.startsWith("video/") == true) post.thumbKey else post.mediaKey)
        val video = mediaUrl(post.mediaKey).takeIf { post.mimeType?.startsWith("video/") == true }
        val ownComments = comments.values.filter { it.post === post }
        val award = awards.firstOrNull { it.post === post }
        return linkedMapOf(
            "_id" to post.id,
            "title" to post.title,
            "audio" to post.audio,
            "category" to post.category,
            "likesCount" to post.lickers.size,
            "commentsCount" to ownComments.size,
            "firstComment" to ownComments.firstOrNull { it.parentId == null }?.let { commentJson(it, viewer) },
            "image" to image?.let { url -> listOf("xsmall", "small", "medium", "large").associateWith { url } },
            "posterPetAvatar" to avatarJson(store, pet),
            "posterPetUsername" to pet.username,
            "liked" to (viewer != null && viewer.id in post.lickers),
            "createdAt" to Store.isoDate(post.createdAt),
            "imageHeight" to post.imageHeight,
            "imageWidth" to post.imageWidth,
            "posterPetOwnerId" to pet.ownerId,
            "posterPetId" to pet.id,
            // An entry's link is the pet show post's, which the app's links open in the entry's detail.
            "publicUrl" to "${store.shareRoot}/p/${if (show != null) "petshow-post" else "post"}/${post.hash}",
            "originalVideoUrl" to video,
            "videoUrl" to video,
            "petShowPostId" to (if (show != null) post.id else 0),
            "rate" to post.rate,
            "ranking" to post.ranking,
            "rank_count" to post.votes.size,
            "votes" to post.votes.size,
            "yourVote" to viewer?.let { post.votes[it.id] },
            "awardRate" to (if (award != null) post.rate else 0.0),
            "awardRanking" to (award?.ranking ?: 0),
            "award" to award?.award,
            "pet" to petJson(store, pet),
            "petShowStartAt" to show?.let { Store.isoDate(it.startAt) },
            "petShowEndAt" to show?.let { Store.isoDate(it.endAt) },
            "zoopermartURL" to post.zoopermartURL,
            "needsLoveURL" to post.needsLoveURL,
            "businessURL" to pet.fields["businessURL"],
            "isPetPrivate" to pet.isPetPrivate,
            "isPetRescued" to pet.isPetRescued,
            "petTags" to Regex("""#(\w+)""").findAll(post.title.orEmpty()).map { it.groupValues[1] }.toList(),
            "petPhotoTags" to post.photoTags.map { tag ->
                tag.deepCopy().apply { store.pets[tag.get("petId")?.asInt]?.let { add("pet", gson.toJsonTree(petJson(store, it))) } }
            },
            "links" to emptyList<Any>(),
            "followingStatus" to viewer?.let { if (pet.id in store.follows(it.id)) "FOLLOW_ACCEPTED" else null }
        )
    }

    fun commentJson(comment: CommentRecord, viewer: PetRecord?): Map<String, Any?> {
        val replies = comments.values.filter { it.parentId == comment.id }
        return linkedMapOf(
            "_id" to comment.id,
            "comment" to comment.text,
            "username" to comment.pet.username,
            "name" to comment.pet.name,
            "commenterPetId" to comment.pet.id,
            "commenterUserId" to comment.pet.ownerId,
            "replies" to replies.map { commentJson(it, viewer) },
            "parentCommentId" to (comment.parentId ?: -1),
            "postId" to comment.post.id,
            "petShowPostId" to (if (comment.post.showId != null) comment.post.id else -1),
            "avatar" to avatarJson(store, comment.pet),
            "liked" to (viewer != null && viewer.id in comment.lickers),
            "likesCount" to comment.lickers.size,
            "repliesCount" to replies.size,
            "latestReply" to replies.lastOrNull()?.let { commentJson(it, viewer) },
            "createdAt" to Store.isoDate(comment.createdAt)
        )
    }

    fun lickerJson(petId: Int, viewer: PetRecord?): Map<String, Any?>? = store.pets[petId]?.let { pet ->
        linkedMapOf(
            "likerPetId" to pet.id, "name" to pet.name, "username" to pet.username, "avatar" to avatarJson(store, pet),
            "followingStatus" to viewer?.let { if (pet.id in store.follows(it.id)) "FOLLOW_ACCEPTED" else null }
        )
    }

    fun showJson(show: ShowRecord): Map<String, Any?> = linkedMapOf(
        "_id" to show.id,
        "title" to show.title,
        "description" to "Enter a photo or video in the Pet Show category; everyone votes 1 to 5.",
        "theme" to null,
        "isClosed" to show.isClosed,
        "isOpen" to (!show.isClosed && !Date().before(show.startAt)),
        "usingCustomTheme" to false,
        "startAt" to Store.isoDate(show.startAt),
        "endAt" to Store.isoDate(show.endAt),
        "activeUntil" to Store.isoDate(show.endAt),
        "createdAt" to Store.isoDate(show.startAt),
        "updatedAt" to Store.isoDate(show.closedAt ?: show.startAt),
        "themeId" to 0
    )

    fun winnerJson(post: PostRecord): Map<String, Any?> = linkedMapOf(
        "_id" to post.id,
        "pet" to petJson(store, post.pet),
        "title" to post.title,
        "rate" to post.rate,
        "ranking" to post.ranking,
        "audio" to post.audio,
        "imageHeight" to post.imageHeight,
        "imageWidth" to post.imageWidth,
        "petShowId" to (post.showId ?: 0),
        "petId" to post.pet.id,
        "image" to postJson(post, null)["image"],
        "videoUrl" to postJson(post, null)["videoUrl"]
    )

    fun resultJson(show: ShowRecord): Map<String, Any?> {
        val places = show.places.map { posts[it] }
        return linkedMapOf(
            "_id" to show.id,
            "petShowId" to show.id,
            "petShow" to showJson(show),
            "petShowPost1Place" to places.getOrNull(0)?.let { winnerJson(it) },
            "petShowPost2Place" to places.getOrNull(1)?.let { winnerJson(it) },
            "petShowPost3Place" to places.getOrNull(2)?.let { winnerJson(it) },
            "petShowPost1PlaceId" to (places.getOrNull(0)?.id ?: 0),
            "petShowPost2PlaceId" to (places.getOrNull(1)?.id ?: 0),
            "petShowPost3PlaceId" to (places.getOrNull(2)?.id ?: 0),
            "createdAt" to show.closedAt?.let { Store.isoDate(it) }
        )
    }

    fun awardJson(award: AwardRecord): Map<String, Any?> = linkedMapOf(
        "_id" to award.id,
        "petId" to award.petId,
        "petShowId" to award.show.id,
        "petShowPostId" to award.post.id,
        "rate" to award.post.rate,
        "award" to award.award,
        "ranking" to award.ranking,
        "message" to "#${award.ranking} in ${award.show.title}",
        "endAt" to Store.isoDate(award.show.endAt),
        "createdAt" to Store.isoDate(award.createdAt),
        "updatedAt" to Store.isoDate(award.createdAt),
        "image" to postJson(award.post, null)["image"]
    )

    fun notificationJson(n: NotificationRecord): Map<String, Any?> = linkedMapOf(
        "_id" to n.id,
        // The app links the title, which the message starts with, to the emitter's profile.
        "title" to n.emitter?.username,
        "message" to n.message,
        "type" to n.type,
        "userId" to n.userId,
        "petId" to n.petId,
        "emitterUserId" to (n.emitter?.ownerId ?: -1),
        "emitterPetId" to (n.emitter?.id ?: -1),
        "petShowId" to (n.showId ?: -1),
        "commentId" to (n.commentId ?: -1),
        // A pet show entry's comment goes out under its own key, as the app reads it for petShowPost.
        "petShowCommentId" to (n.commentId?.takeIf { n.post?.showId != null } ?: -1),
        "emitterPetUsername" to n.emitter?.username,
        "emitterAvatar" to n.emitter?.let { avatarJson(store, it) },
        "read" to n.read,
        "createdAt" to Store.isoDate(n.createdAt),
        "post" to n.post?.takeIf { it.showId == null }?.let { postJson(it, null) },
        "petShowPost" to n.post?.takeIf { it.showId != null }?.let { postJson(it, null) }
    )
}

/**
 * One page of [items] (newest first) as the app pages them: offset and limit, and the time_line of
 * the first page, which later pages send back so that newer items don't shift them.
 */
fun <T> page(call: Call, items: List<T>, createdAt: (T) -> Date, data: (List<T>) -> List<Any?>): Reply {
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
    val timeline = call.query("time_line")?.let { runCatching { format.parse(it) }.getOrNull() } ?: Date()
    val offset = call.query("offset")?.toIntOrNull() ?: 0
    val limit = call.query("limit")?.toIntOrNull() ?: 20
    val visible = items.filter { !createdAt(it).after(timeline) }
    return Reply.json(mapOf(
        "data" to data(visible.drop(offset).take(limit)),
        "pagination" to mapOf("timeLine" to format.format(timeline), "limit" to limit, "offset" to offset, "count" to visible.size)
    ))
}
