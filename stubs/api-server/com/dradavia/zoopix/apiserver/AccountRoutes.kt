/*
 * Stand-in for the Zoopix backend: the signed-in account (MyUserEndpoint: name, e-mail, password,
 * promise, chat status, delete account, contacts, feature flags) and its notification settings
 * and push devices (NotificationsEndpoint).
 */
package com.dradavia.zoopix.apiserver

private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")

fun accountRoutes(router: Router, store: Store) {
    // Deletes the account with its pets and their follows at once; the mail confirms it.
    router.route("DELETE", "users/me") { call ->
        val user = store.user(call)
        val petIds = store.petsOf(user).map { it.id }
        synchronized(store) {
            petIds.forEach { store.pets.remove(it) }
            store.users.remove(user.id)
            store.sessions.values.removeAll { it == user.id }
        }
        store.follows.removeBetween(petIds)
        store.accounts.forget(user.id)
        synchronized(store.outbox) { store.outbox += Mail(user.email, "Your account was deleted", "") }
        Reply.data(mapOf("isEmailSent" to user.email.isNotEmpty()))
    }

    router.route("PUT", "users/me") { call ->
        val user = store.user(call)
        val name = call.json().string("name")?.trim().orEmpty()
        if (name.isEmpty()) throw ApiException(422, "validation_error", "Please enter your name.")
        user.name = name
        Reply.data(userJson(user))
    }

    router.route("PUT", "users/me/password") { call ->
        val user = store.user(call)
        val body = call.json()
        val newPassword = body.string("newPassword").orEmpty()
        when {
            user.passwordHash != Store.hash(body.string("oldPassword").orEmpty()) ->
                throw ApiException(401, "wrong_password", "The password is not correct.")
            newPassword.length < 6 -> throw ApiException(422, "validation_error", "The password needs at least 6 characters.")
            newPassword != body.string("confirmPassword") -> throw ApiException(422, "validation_error", "The passwords do not match.")
        }
        user.passwordHash = Store.hash(newPassword)
        Reply.empty()
    }

    // A new address is unverified until the link in the mail sent to it is opened.
    router.route("PUT", "users/me/email") { call ->
        val user = store.user(call)
        val email = call.json().string("email")?.trim().orEmpty()
        if (!EMAIL.matches(email)) throw ApiException(422, "validation_error", "This email is not valid.")
        synchronized(store) {
            store.userByEmail(email)?.takeIf { it.id != user.id }?.let {
                throw ApiException(409, "email_taken", "This email is already registered.")
            }
            if (!user.email.equals(email, ignoreCase = true)) {
                user.email = email
                user.isEmailVerified = false
            }
        }
        if (!user.isEmailVerified) store.sendMail(user, "Verify your email", "${store.root}${ApiServer.API_PATH}users/verify-email")
        Reply.data(userJson(user))
    }

    router.route("PUT", "users/me/promise") { call ->
        store.user(call).agreedPromise = call.json().get("agreedPromise")?.asBoolean ?: false
        Reply.empty()
    }

    router.route("PUT", "users/me/chat/status") { call ->
        val user = store.user(call)
        user.chatEnabled = call.json().get("chatEnabled")?.asBoolean ?: user.chatEnabled
        Reply.json(mapOf("chatEnabled" to user.chatEnabled))
    }

    // A conversation's pets: the chat goes on while both pets exist, both owners have chat on and
    // neither owner blocks the other (ChatViewModel, GroupChatFragment's PetsStatusObserver).
    router.route("GET", "users/chat/status/pets") { call ->
        val user = store.user(call)
        val pets = call.query["pet_ids[]"].orEmpty().map { it.toInt() }.map { it to store.pets[it] }
        val statuses = pets.map { (id, pet) ->
            val owner = pet?.let { store.users[it.ownerId] }
            mapOf("petId" to id, "petExists" to (pet != null), "chatEnabled" to (owner?.chatEnabled ?: false),
                "canReceiveMessages" to (owner != null && owner.chatEnabled && !blockedEitherWay(store, user.id, owner.id)))
        }
        val zooChat = AccountStore.FEATURES["zoochat"] == true
        Reply.data(mapOf("canChat" to (zooChat && statuses.all { it["canReceiveMessages"] == true }),
            "zooChatEnabled" to zooChat, "petsStatus" to statuses))
    }

    router.route("POST", "users/me/contacts") { call ->
        val user = store.user(call)
        val contacts = call.json().getAsJsonArray("contacts")?.map { it.asJsonObject }.orEmpty().map { contact ->
            listOf("facebookId", "source", "email", "name").associateWith { contact.string(it) }
        }
        synchronized(store.accounts) {
            val saved = store.accounts.contacts.getOrPut(user.id) { mutableListOf() }
            contacts.filter { it !in saved }.forEach { saved += it }
        }
        Reply.empty()
    }

    // The uploaded contacts with an e-mail that no account uses: the ones to invite.
    router.route("GET", "users/me/contacts/unregistered") { call ->
        val user = store.user(call)
        val contacts = synchronized(store.accounts) { store.accounts.contacts[user.id].orEmpty().toList() }
        pageReply(call, contacts.filter { !it["email"].isNullOrEmpty() && store.userByEmail(it["email"]!!) == null })
    }

    router.route("GET", "users/me/features") { call ->
        store.user(call)
        Reply.data(AccountStore.FEATURES.map { (feature, on) -> mapOf("feature" to feature, "isEnabled" to on) })
    }

    router.route("GET", "users/me/notifications/settings") { call ->
        val user = store.user(call)
        Reply.data(synchronized(store.accounts) { LinkedHashMap(store.accounts.settingsOf(user.id)) })
    }

    // Saves the settings sent (one or more) and answers with all of them.
    router.route("PUT", "users/me/notifications/settings") { call ->
        val user = store.user(call)
        val changes = call.json().entrySet().associate { (key, value) ->
            if (key !in AccountStore.NOTIFICATION_SETTINGS) throw ApiException(422, "validation_error", "$key is not a notification setting.")
            key to value.asBoolean
        }
        Reply.data(synchronized(store.accounts) { store.accounts.settingsOf(user.id).apply { putAll(changes) }.let { LinkedHashMap(it) } })
    }

    router.route("POST", "users/me/notifications/devices") { call ->
        val user = store.user(call)
        val body = call.json()
        val token = body.string("token") ?: throw ApiException(422, "validation_error", "token is missing.")
        synchronized(store.accounts) {
            store.accounts.devices.removeAll { it.token == token }
            store.accounts.devices += Device(user.id, body.string("platform") ?: "android", token, body.get("petId")?.takeIf { !it.isJsonNull }?.asInt)
        }
        Reply.empty()
    }

    router.route("POST", "users/me/notifications/devices/delete") { call ->
        val user = store.user(call)
        val token = call.json().string("token")
        synchronized(store.accounts) { store.accounts.devices.removeAll { it.userId == user.id && it.token == token } }
        Reply.empty()
    }
}

/** The app's User. */
private fun userJson(user: UserRecord): Map<String, Any?> =
    linkedMapOf("_id" to user.id, "username" to user.name, "name" to user.name, "email" to user.email, "isEmailVerified" to user.isEmailVerified)
