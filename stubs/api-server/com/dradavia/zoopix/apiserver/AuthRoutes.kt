/*
 * Stand-in for the Zoopix backend: the AuthenticationEndpoint area (e-mail, Facebook and Google
 * login and sign-up, password reset, token refresh, logout). Facebook and Google tokens can't be
 * checked against those services here: the token the app sends stands for the account.
 */
package com.dradavia.zoopix.apiserver

import com.google.gson.JsonObject

fun authRoutes(router: Router, store: Store) {
    router.route("POST", "local") { call ->
        val body = call.json()
        val user = store.userByEmail(body.string("email") ?: "")
            ?.takeIf { it.provider == "local" }
            ?: throw ApiException(404, "user_not_found", "No account uses this email.")
        if (user.passwordHash != Store.hash(body.string("password") ?: "")) {
            throw ApiException(401, "wrong_password", "The password is not correct.")
        }
        user.device = body.string("device")
        Reply.data(session(store, user))
    }

    for (provider in listOf("facebook", "google")) {
        router.route("POST", "$provider/login") { call ->
            val user = providerUser(store, provider, call)
                ?: throw ApiException(404, "auth_${provider}_user_does_not_exist", "No account is linked to this $provider login.",
                    JsonObject().apply { add("profile", gson.toJsonTree(providerProfile(store, call).let { mapOf("name" to it.first, "email" to it.second) })) })
            user.device = call.json().string("device")
            Reply.data(session(store, user))
        }

        router.route("POST", "$provider/signup") { call ->
            val token = call.bearerToken ?: throw ApiException(401, "invalid_token", "The $provider login is missing.")
            if (providerUser(store, provider, call) != null) {
                throw ApiException(409, "user_exists", "An account is already linked to this $provider login.")
            }
            val body = call.json()
            val name = body.string("name")?.trim().orEmpty()
            if (name.isEmpty()) throw ApiException(422, "validation_error", "Please enter your name.")
            val user = synchronized(store) {
                UserRecord(store.nextId(), name, providerProfile(store, call).second, userType(body.string("type")), provider).also {
                    it.providerToken = token
                    it.device = body.string("device")
                    store.users[it.id] = it
                }
            }
            Reply.json(mapOf("profile" to mapOf("name" to user.name, "email" to user.email)))
        }
    }

    router.route("POST", "local/forgot") { call ->
        val user = store.userByEmail(call.json().string("email") ?: "")?.takeIf { it.provider == "local" }
            ?: throw ApiException(404, "user_not_found", "No account uses this email.")
        store.sendMail(user, "Reset your password", "${store.root}${ApiServer.API_PATH}local/reset")
        Reply.json(mapOf("emailSent" to true))
    }

    router.route("POST", "local/refreshToken") { call ->
        val user = store.user(call)
        store.closeSession(call.bearerToken!!)
        call.json().string("device")?.let { user.device = it }
        Reply.data(session(store, user))
    }

    router.route("POST", "local/refreshChatToken") { call ->
        val user = store.user(call)
        user.sendbirdToken = java.util.UUID.randomUUID().toString()
        Reply.data(mapOf("sendbirdToken" to user.sendbirdToken))
    }

    router.route("POST", "logout") { call ->
        store.user(call)
        store.closeSession(call.bearerToken!!)
        Reply.empty()
    }
}

private fun providerUser(store: Store, provider: String, call: Call): UserRecord? {
    val token = call.bearerToken ?: return null
    return store.users.values.firstOrNull { it.provider == provider && it.providerToken == token }
}

private fun providerProfile(store: Store, call: Call): Pair<String, String> = store.providerProfiles[call.bearerToken] ?: ("" to "")

fun userType(type: String?): String = when (type) {
    "pet_owner", "business_owner" -> type
    else -> throw ApiException(422, "validation_error", "The account type must be pet_owner or business_owner.")
}

/** The app's SessionResponse, with a new session token. */
private fun session(store: Store, user: UserRecord): Map<String, Any?> {
    val pets = store.petsOf(user)
    return linkedMapOf(
        "token" to store.openSession(user),
        "sendbirdToken" to user.sendbirdToken,
        "type" to user.type,
        "chatEnabled" to user.chatEnabled,
        "pets" to pets.map { petJson(store, it) },
        "provider" to user.provider,
        "role" to "user",
        "petLastInteractedId" to (user.currentPetId ?: 0),
        "agreedPromise" to user.agreedPromise,
        "user" to userJson(user)
    )
}

fun JsonObject.string(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString
