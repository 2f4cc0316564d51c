/*
 * Stand-in for the Zoopix backend: the in-memory store every endpoint area shares (accounts,
 * sessions, pets and their avatar files, mails sent), and the JSON shapes of the app's Pet and
 * Profile classes.
 */
package com.dradavia.zoopix.apiserver

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID

class UserRecord(
    val id: Int,
    var name: String,
    var email: String,
    var type: String,
    /** "local", "facebook" or "google". */
    val provider: String
) {
    var passwordHash: String? = null
    /** The Facebook or Google token the account was created with. */
    var providerToken: String? = null
    var isEmailVerified = false
    var agreedPromise = false
    var chatEnabled = true
    var sendbirdToken: String = UUID.randomUUID().toString()
    var device: String? = null
    var currentPetId: Int? = null
}

class AvatarFile(val contentType: String, val bytes: ByteArray)

class PetRecord(val id: Int, val ownerId: Int, var name: String, var username: String) {
    var species: String? = null
    var breed: String? = null
    var isPetRescued = false
    var isPetPrivate = false
    var isBusiness = false
    var businessType: String? = null
    var avatar: AvatarFile? = null
    val createdAt = Date()
    var updatedAt = Date()
    /** The other profile fields (about, business details, ...) by their JSON names. */
    val fields = LinkedHashMap<String, Any?>()
}

/** A mail the server "sent": the reset and verification links land here. */
class Mail(val to: String, val subject: String, val link: String)

class Store(val seed: SeedData) {
    /** "http://127.0.0.1:<port>": the server's own address, for the URLs it hands out. */
    var root: String = ""
    /** The site the share links (publicUrl) are on: the app opens the links of its share host. */
    val shareRoot = "https://app.example"
    val users = LinkedHashMap<Int, UserRecord>()
    val pets = LinkedHashMap<Int, PetRecord>()
    /** Session token to user id. */
    val sessions = HashMap<String, Int>()
    /** Verification and reset codes to the user id they are for. */
    val codes = HashMap<String, Int>()
    val outbox = mutableListOf<Mail>()
    /**
     * What Facebook or Google tell the backend about a login token: its person's name and e-mail
     * (the token, as the app sends it, to name and e-mail).
     */
    val providerProfiles = HashMap<String, Pair<String, String>>()
    val follows = FollowStore()
    val moderation = ModerationStore()
    val accounts = AccountStore()
    /** Posts, comments, licks, pet shows, notifications, searches (PostStore.kt). */
    val posts = PostStore(this)
    private var lastId = 0

    @Synchronized
    fun nextId(): Int = ++lastId

    fun userByEmail(email: String): UserRecord? = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    fun petsOf(user: UserRecord): List<PetRecord> = pets.values.filter { it.ownerId == user.id }

    /** The pets [petId] follows (the feed's name for [following]). */
    fun follows(petId: Int): Set<Int> = following(petId)

    fun petByUsername(username: String): PetRecord? = pets.values.firstOrNull { it.username.equals(username, ignoreCase = true) }

    /** The pets [petId] follows (accepted follows only): whose posts its feed shows. */
    fun following(petId: Int): Set<Int> = follows.following(petId).map { it.followingId }.toSet()

    @Synchronized
    fun openSession(user: UserRecord): String {
        val token = UUID.randomUUID().toString()
        sessions[token] = user.id
        return token
    }

    @Synchronized
    fun closeSession(token: String) {
        sessions.remove(token)
    }

    /** The caller's account, from the session token; 401 invalid_token without a valid one. */
    fun user(call: Call): UserRecord {
        val userId = call.bearerToken?.let { synchronized(this) { sessions[it] } }
        return userId?.let { users[it] } ?: throw ApiException(401, "invalid_token", "Please log in again.")
    }

    /**
     * The caller's account for a pet-scoped call. The current pet the app names in
     * Requester-Pet-Id must be one of the caller's pets.
     */
    fun requester(call: Call): UserRecord {
        val user = user(call)
        call.header("Requester-Pet-Id")?.let { header ->
            val pet = header.toIntOrNull()?.let { pets[it] }
            if (pet == null || pet.ownerId != user.id) {
                throw ApiException(403, "requester_petid_not_valid", "This pet does not belong to you.")
            }
        }
        return user
    }

    /** One of the caller's own pets; 404 when it is not. */
    fun ownPet(user: UserRecord, petId: Int): PetRecord =
        pets[petId]?.takeIf { it.ownerId == user.id } ?: throw ApiException(404, "pet_not_found", "This pet was not found.")

    fun sendMail(user: UserRecord, subject: String, path: String): Mail {
        val code = UUID.randomUUID().toString()
        synchronized(this) { codes[code] = user.id }
        return Mail(user.email, subject, "$path/$code").also { synchronized(outbox) { outbox += it } }
    }

    companion object {
        fun hash(password: String): String =
            MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

        fun isoDate(date: Date): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(date)
    }
}

/** The avatar URLs of a pet: the server serves its stored file at each size. */
fun avatarJson(store: Store, pet: PetRecord): Map<String, String>? = pet.avatar?.let {
    val url = "${store.root}/p/profile/${pet.id}/avatar?size="
    listOf("xsmall", "small", "medium", "large", "original").associateWith { size -> url + size }
}

/** The app's Pet. */
fun petJson(store: Store, pet: PetRecord): Map<String, Any?> = linkedMapOf(
    "_id" to pet.id,
    "ownerId" to pet.ownerId,
    "name" to pet.name,
    "username" to pet.username,
    "avatar" to avatarJson(store, pet),
    "species" to pet.species,
    "breed" to pet.breed,
    "isPetRescued" to pet.isPetRescued,
    "isPetPrivate" to pet.isPetPrivate,
    "isBusiness" to pet.isBusiness,
    "businessType" to pet.businessType,
    "publicUrl" to "${store.shareRoot}/p/profile/${pet.id}",
    "petGuardian" to store.users[pet.ownerId]?.name
)

/** The app's Profile: the Pet fields, the owner's and the other profile fields. */
fun profileJson(store: Store, pet: PetRecord): Map<String, Any?> {
    val owner = store.users[pet.ownerId]
    return petJson(store, pet) + pet.fields + linkedMapOf(
        "chatEnabled" to (owner?.chatEnabled ?: false),
        "petGuardianEmail" to owner?.email,
        "isEmailVerified" to (owner?.isEmailVerified ?: false),
        "createdAt" to Store.isoDate(pet.createdAt),
        "updatedAt" to Store.isoDate(pet.updatedAt)
    )
}
