/*
 * Stand-in for the Zoopix backend: the ValidationsEndpoint area (pet and business profile forms,
 * field by field), and the same checks for the profiles the pets area creates.
 */
package com.dradavia.zoopix.apiserver

private val USERNAME = Regex("[A-Za-z0-9._]+")
private val URL = Regex("""(https?://)?[^\s/.]+\.[^\s]+""")

/** The errors of each field, by the field's name in the app's *ValidationResponse. */
class FormCheck {
    val errors = LinkedHashMap<String, MutableList<String>>()

    fun field(name: String, vararg failed: Pair<Boolean, String>) {
        errors[name] = failed.filter { it.first }.map { it.second }.toMutableList()
    }

    val isValid: Boolean get() = errors.values.all { it.isEmpty() }

    fun json(): Map<String, Any?> = mapOf("isFormValid" to isValid) +
            errors.mapValues { (_, list) -> mapOf("isValid" to list.isEmpty(), "errors" to list) }

    /** The form screens check a few fields at a time: only those the call sends are reported. */
    fun sentBy(call: Call) = apply { errors.keys.retainAll { call.query(it) != null } }

    /** For the calls that save: 422 with the first error. */
    fun orThrow() {
        errors.values.flatten().firstOrNull()?.let { throw ApiException(422, "validation_error", it) }
    }
}

private fun FormCheck.nameAndUsername(store: Store, name: String?, username: String?, exceptPetId: Int?) {
    field("name", (name.isNullOrBlank()) to "Please enter a name.", ((name?.trim()?.length ?: 0) > 30) to "The name can have at most 30 characters.")
    val taken = username?.let { store.petByUsername(it) }?.takeIf { it.id != exceptPetId } != null
    field(
        "username",
        (username.isNullOrBlank()) to "Please enter a username.",
        (!username.isNullOrBlank() && username.length !in 3..30) to "The username needs 3 to 30 characters.",
        (!username.isNullOrBlank() && !username[0].isLetter()) to "The username must start with a letter.",
        (!username.isNullOrBlank() && !USERNAME.matches(username)) to "The username can have letters, numbers, dots and underscores only.",
        taken to "This username is taken."
    )
}

fun checkPet(store: Store, name: String?, username: String?, species: String?, breed: String?, exceptPetId: Int? = null) =
    FormCheck().apply {
        nameAndUsername(store, name, username, exceptPetId)
        val knownSpecies = store.seed.speciesNamed(species)
        field("species", (knownSpecies == null) to "Please choose a species.")
        val breeds = knownSpecies?.breeds.orEmpty()
        // "Unknown" is what the forms' "breed unknown" switch sends, for any species.
        field("breed", (!breed.isNullOrBlank() && !breed.equals("Unknown", true) && breeds.isNotEmpty() && breeds.none { it.equals(breed, true) }) to
                "This breed is not one of the ${knownSpecies?.name} breeds.")
    }

fun checkBusiness(
    store: Store, name: String?, username: String?, url: String?, description: String?, type: String?, exceptPetId: Int? = null
) = FormCheck().apply {
    nameAndUsername(store, name, username, exceptPetId)
    field("businessURL", (!url.isNullOrBlank() && !URL.matches(url)) to "This website address is not valid.")
    field("businessDescription", ((description?.length ?: 0) > 500) to "The description can have at most 500 characters.")
    field("businessType", (store.seed.businessTypes.none { it.type == type }) to "Please choose a business type.")
}

fun validationRoutes(router: Router, store: Store) {
    router.route("GET", "validations/pet") { call ->
        store.user(call)
        Reply.json(checkPet(store, call.query("name"), call.query("username"), call.query("species"), call.query("breed")).sentBy(call).json())
    }

    router.route("GET", "validations/business") { call ->
        store.user(call)
        Reply.json(
            checkBusiness(
                store, call.query("name"), call.query("username"), call.query("businessURL"),
                call.query("businessDescription"), call.query("businessType")
            ).sentBy(call).json()
        )
    }
}
