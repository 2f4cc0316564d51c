/*
 * Stateless checks for user-entered names and emails, built on regex matching; the full username
 * format comes from USERNAME_REGEX.
 */
package com.dradavia.zoopix.android.util

import android.util.Patterns
import java.util.regex.Pattern

object ValidationUtils {
    fun startsWithTwoLetters(name: String): Boolean {
        // find() with only a leading anchor tests the start: "ab1" passes, "a1b" fails.
        val p = Pattern.compile("^([a-zA-Z]{2,})")
        val m = p.matcher(name)
        return m.find()
    }

    fun isUsernameLengthValid(name: String): Boolean = name.length in 3..20

    fun isUsernameValid(name: String): Boolean {
        // With both anchors the whole name must match: "jo.doe" passes and "jo..doe" fails.
        val p = Pattern.compile("^$USERNAME_REGEX$")
        val m = p.matcher(name)
        return m.find()
    }

    fun isEmailValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun isUrlValid(url: String): Boolean {
        return url.contains(".")
    }
}
