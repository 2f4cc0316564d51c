/*
 * Stand-in for Anko's support-v4 commons (org.jetbrains.anko:anko-support-v4-commons), which no
 * registry serves, for the androidx Fragment: intentFor and email.
 */
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Activity> Fragment.intentFor(vararg params: Pair<String, Any?>): Intent =
    AnkoInternals.createIntent(requireActivity(), T::class.java, params)

/** Opens a mail app addressed to [email]; false when no app handles mail. */
fun Fragment.email(email: String, subject: String = "", text: String = ""): Boolean {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
    if (subject.isNotEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    if (text.isNotEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text)
    val context = requireContext()
    if (intent.resolveActivity(context.packageManager) == null) return false
    startActivity(intent)
    return true
}
