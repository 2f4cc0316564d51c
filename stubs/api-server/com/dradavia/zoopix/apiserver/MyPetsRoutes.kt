/*
 * Stand-in for the Zoopix backend: the signed-in user's pets (MyPetsEndpoint: create a pet or
 * business profile with its avatar file, list, profile, switch the current pet, business type
 * flags) and the avatar files, served back by URL.
 */
package com.dradavia.zoopix.apiserver

fun myPetsRoutes(router: Router, store: Store) {
    router.route("GET", "users/me/pets") { call ->
        val user = store.user(call)
        Reply.json(mapOf("data" to store.petsOf(user).map { petJson(store, it) }, "pagination" to null))
    }

    // savePetProfile and saveBusinessProfile: a business profile comes with businessType.
    router.route("POST", "users/me/pets") { call ->
        val user = store.requester(call)
        val parts = call.parts
        fun text(name: String) = parts[name]?.text?.trim()
        val name = text("name")
        val username = text("username")
        val isBusiness = parts.containsKey("businessType")
        val avatarPart = parts.values.firstOrNull { it.fileName != null }
        val pet = synchronized(store) {
            if (isBusiness) {
                checkBusiness(store, name, username, text("businessURL"), text("businessDescription"), text("businessType")).orThrow()
            } else {
                checkPet(store, name, username, text("species"), text("breed")).orThrow()
            }
            PetRecord(store.nextId(), user.id, name!!, username!!).also { store.pets[it.id] = it }
        }
        if (isBusiness) {
            pet.isBusiness = true
            pet.businessType = text("businessType")
            for (field in listOf("businessDescription", "businessURL", "businessEmail", "businessPhoneNumber", "businessServices")) {
                text(field)?.let { pet.fields[field] = it }
            }
            text("businessFounded")?.toIntOrNull()?.let { pet.fields["businessFounded"] = it }
        } else {
            pet.species = store.seed.speciesNamed(text("species"))?.name
            pet.breed = text("breed")?.takeIf { it.isNotEmpty() }
            pet.isPetRescued = text("isPetRescued").toBoolean()
        }
        avatarPart?.let { pet.avatar = AvatarFile(it.contentType ?: "image/jpeg", it.bytes) }
        // A first pet becomes the current one.
        if (user.currentPetId == null) user.currentPetId = pet.id
        Reply.data(profileJson(store, pet), 201)
    }

    router.route("GET", "users/me/pets/{petId}/profile") { call ->
        val user = store.requester(call)
        Reply.data(profileView(store, store.ownPet(user, call.pathInt("petId")), null))
    }

    router.route("PUT", "users/me/currentpet") { call ->
        val user = store.requester(call)
        val petId = call.json().get("petId")?.asInt ?: throw ApiException(422, "validation_error", "petId is missing.")
        user.currentPetId = store.ownPet(user, petId).id
        Reply.empty()
    }

    router.route("GET", "business-types") { call ->
        store.requester(call)
        Reply.data(store.seed.businessTypes)
    }

    // The avatar URLs of Pet and Profile (and ImageUtils.getPetAvatarUrl): the stored file at any size.
    router.route("GET", "/p/profile/{petId}/avatar") { call ->
        val avatar = store.pets[call.pathInt("petId")]?.avatar
            ?: throw ApiException(404, "not_found", "This pet has no avatar.")
        Reply(200, avatar.bytes, avatar.contentType)
    }
}

