/*
 * Stand-in for the Zoopix backend: the UsersEndpoint area (e-mail sign-up, business types,
 * e-mail verification). Mails go to Store.outbox; a verification link, once opened, verifies the
 * address.
 */
package com.dradavia.zoopix.apiserver

private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")

fun usersRoutes(router: Router, store: Store) {
    router.route("GET", "users/business-types") {
        Reply.data(store.seed.businessTypes.map { it.type })
    }

    router.route("POST", "users") { call ->
        val body = call.json()
        val name = body.string("name")?.trim().orEmpty()
        val email = body.string("email")?.trim().orEmpty()
        val password = body.string("password").orEmpty()
        when {
            name.isEmpty() -> throw ApiException(422, "validation_error", "Please enter your name.")
            !EMAIL.matches(email) -> throw ApiException(422, "validation_error", "This email is not valid.")
            password.length < 6 -> throw ApiException(422, "validation_error", "The password needs at least 6 characters.")
        }
        val user = synchronized(store) {
            if (store.userByEmail(email) != null) {
                throw ApiException(409, "email_taken", "This email is already registered.")
            }
            UserRecord(store.nextId(), name, email, userType(body.string("type")), "local").also {
                it.passwordHash = Store.hash(password)
                it.device = body.string("device")
                store.users[it.id] = it
            }
        }
        store.sendMail(user, "Verify your email", "${store.root}${ApiServer.API_PATH}users/verify-email")
        Reply.json(mapOf("isEmailVerified" to user.isEmailVerified), 201)
    }

    // Sends the verification mail again.
    router.route("POST", "users/verify-email") { call ->
        val user = store.userByEmail(call.json().string("email") ?: "")
            ?: throw ApiException(404, "user_not_found", "No account uses this email.")
        if (user.isEmailVerified) throw ApiException(409, "email_verified", "This email is already verified.")
        store.sendMail(user, "Verify your email", "${store.root}${ApiServer.API_PATH}users/verify-email")
        Reply.empty()
    }

    // The link in the verification mail.
    router.route("GET", "users/verify-email/{code}") { call ->
        val userId = synchronized(store) { store.codes.remove(call.path("code")) }
        val user = userId?.let { store.users[it] } ?: throw ApiException(404, "not_found", "This link has expired.")
        user.isEmailVerified = true
        Reply.json(mapOf("isEmailVerified" to true))
    }
}
