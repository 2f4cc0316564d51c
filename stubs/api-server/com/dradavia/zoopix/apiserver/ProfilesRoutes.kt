/*
 * Stand-in for the Zoopix backend: editing and deleting one's pets (MyPetsEndpoint: profile and
 * about as multipart forms with the avatar file, privacy) and the pets of others (PetsEndpoint:
 * pet and profile by id, profile by username), seen from the caller's current pet.
 */
package com.dradavia.zoopix.apiserver

import java.util.Date

/** The fields an edit form may send beside name, username, species, breed and isPetRescued. */
private val TEXT_FIELDS = listOf(
    "bio", "gender", "birthDate", "deceasedDate", "website", "birthPlace", "hometown", "mom", "dad", "siblings", "cousins",
    "significantOthers", "girlFriend", "boyFriend", "bestFriend", "friends", "favoritePlace", "favoriteActivity",
    "favoriteTreat", "favoriteToy", "favoriteFood", "businessDescription", "businessURL", "businessEmail",
    "businessPhoneNumber", "businessAbout", "businessServices", "businessPresident", "businessFounder",
    "businessCoFounders", "businessHistory", "businessMission", "businessPartners"
)

fun profilesRoutes(router: Router, store: Store) {
    // updatePetProfile, updatePetAbout, updateBusinessProfile, updateBusinessAbout (multipart: only
    // the parts sent change, an empty one clears its field) and updatePetPrivacy (JSON).
    router.route("PUT", "users/me/pets/{petId}") { call ->
        val user = store.requester(call)
        val pet = store.ownPet(user, call.pathInt("petId"))
        if (call.header("Content-Type")?.startsWith("multipart/") == true) editProfile(store, pet, call.parts)
        else call.json().get("isPetPrivate")?.asBoolean?.let { private ->
            pet.isPetPrivate = private
            if (!private) store.follows.acceptAll(pet.id)
        }
        pet.updatedAt = Date()
        Reply.data(profileView(store, pet, pet.id))
    }

    // Mails the owner a confirmation link; following it deletes the pet and its follows.
    router.route("DELETE", "users/me/pets/{petId}") { call ->
        val user = store.requester(call)
        val pet = store.ownPet(user, call.pathInt("petId"))
        store.sendMail(user, "Confirm deleting ${pet.name}", "${store.root}${ApiServer.API_PATH}pets/${pet.id}/delete")
        Reply.data(mapOf("isEmailSent" to user.email.isNotEmpty()))
    }

    // The link in that mail.
    router.route("GET", "pets/{petId}/delete/{code}") { call ->
        val userId = synchronized(store) { store.codes.remove(call.path("code")) }
        val pet = store.pets[call.pathInt("petId")]?.takeIf { it.ownerId == userId }
            ?: throw ApiException(404, "not_found", "This link has expired.")
        val user = store.users.getValue(pet.ownerId)
        synchronized(store) {
            store.pets.remove(pet.id)
            if (user.currentPetId == pet.id) user.currentPetId = store.petsOf(user).firstOrNull()?.id
        }
        store.follows.removeBetween(listOf(pet.id))
        Reply.json(mapOf("deleted" to true))
    }

    router.route("GET", "users/{userId}/pets/{petId}") { call ->
        val user = store.requester(call)
        Reply.data(petJson(store, otherPet(store, user, call)))
    }

    router.route("GET", "users/{userId}/pets/{petId}/profile") { call ->
        val user = store.requester(call)
        Reply.data(profileView(store, otherPet(store, user, call), viewerPetId(store, user, call)))
    }

    router.route("GET", "pets/username/{username}/profile") { call ->
        val user = store.requester(call)
        val pet = store.petByUsername(call.path("username"))?.takeIf { !store.moderation.isBlocking(it.ownerId, user.id) }
            ?: throw ApiException(404, "pet_not_found", "This pet was not found.")
        Reply.data(profileView(store, pet, viewerPetId(store, user, call)))
    }
}

private fun editProfile(store: Store, pet: PetRecord, parts: Map<String, Part>) {
    fun text(name: String) = parts[name]?.text?.trim()
    val name = text("name") ?: pet.name
    val username = text("username") ?: pet.username
    synchronized(store) {
        if (pet.isBusiness) {
            checkBusiness(
                store, name, username, text("businessURL") ?: pet.fields["businessURL"] as String?,
                text("businessDescription") ?: pet.fields["businessDescription"] as String?,
                text("businessType") ?: pet.businessType, pet.id
            ).orThrow()
        } else {
            checkPet(store, name, username, text("species") ?: pet.species, text("breed") ?: pet.breed, pet.id).orThrow()
        }
        pet.name = name
        pet.username = username
    }
    text("species")?.let { pet.species = store.seed.speciesNamed(it)?.name }
    text("breed")?.let { pet.breed = it.takeIf { it.isNotEmpty() } }
    text("isPetRescued")?.let { pet.isPetRescued = it.toBoolean() }
    text("businessType")?.let { pet.businessType = it }
    text("showPetMemorial")?.let { pet.fields["showPetMemorial"] = it.toBoolean() }
    text("businessFounded")?.let { pet.fields["businessFounded"] = it.toIntOrNull() ?: -1 }
    for (field in TEXT_FIELDS) text(field)?.let { if (it.isEmpty()) pet.fields.remove(field) else pet.fields[field] = it }
    parts.values.firstOrNull { it.fileName != null }?.let { pet.avatar = AvatarFile(it.contentType ?: "image/jpeg", it.bytes) }
}

/** The caller's current pet: the one named in Requester-Pet-Id, else the account's current one. */
fun viewerPetId(store: Store, user: UserRecord, call: Call): Int? = call.header("Requester-Pet-Id")?.toIntOrNull() ?: user.currentPetId

/** Another account's pet by users/{userId}/pets/{petId}; hidden from those its owner blocks. */
fun otherPet(store: Store, user: UserRecord, call: Call): PetRecord =
    store.pets[call.pathInt("petId")]?.takeIf { it.ownerId == call.pathInt("userId") && !store.moderation.isBlocking(it.ownerId, user.id) }
        ?: throw ApiException(404, "pet_not_found", "This pet was not found.")

/** The app's Profile with its follow counts and the viewer pet's following status. */
fun profileView(store: Store, pet: PetRecord, viewerPetId: Int?): Map<String, Any?> = profileJson(store, pet) + linkedMapOf(
    "followersCount" to store.follows.followers(pet.id).size,
    "followingsCount" to store.follows.following(pet.id).size,
    "followingStatus" to viewerPetId?.let { store.follows.find(it, pet.id)?.status }
)
