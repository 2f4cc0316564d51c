/*
 * Helpers on Activity that hide or show the soft keyboard, open an email chooser addressed to
 * support, and start WebViewActivity for a URL. The keyboard helpers each fetch the
 * InputMethodManager and act on a window token or view. The touch-based variant decides whether a
 * tap fell outside the focused EditText and, if so, delegates to the no-argument hideKeyboard.
 * Both email helpers catch ActivityNotFoundException and show the same toast.
 */
package com.dradavia.zoopix.android.extension

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.view.activity.WebViewActivity
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Uses the focused view's window token; when nothing has focus, a new View is made only to avoid a
 * null receiver, and being unattached its token is null.
 */
fun Activity.hideKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
}

// The file-facade form some callers use: hideKeyboard(activity).
@JvmName("hideKeyboardOf")
fun hideKeyboard(activity: Activity) = activity.hideKeyboard()

fun Activity.hideKeyboard(focusedView: View) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
}

fun Activity.showKeyboard(focusedView: View) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(focusedView, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Meant to be fed touch events; acts only on UP or MOVE while an EditText has focus. Example: left
 * 20, right 220, on-screen x 50, rawX 300 gives x = 300 + 20 - 50 = 270, outside 20..220, so the
 * keyboard hides.
 */
fun Activity.hideKeyboard(ev: MotionEvent) {
    val focusedView = currentFocus
    if (focusedView != null && (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_MOVE) && focusedView is EditText) {
        val editTextCoordinates = intArrayOf(0, 0)
        focusedView.getLocationOnScreen(editTextCoordinates)
        // Subtracting the on-screen position turns the raw point into view-local space, and adding
        // left/top shifts it into the parent's space that left/right/top/bottom use.
        val x = ev.rawX + focusedView.left - editTextCoordinates[0]
        val y = ev.rawY + focusedView.top - editTextCoordinates[1]
        if (x < focusedView.left || x > focusedView.right || y < focusedView.top || y > focusedView.bottom) {
            hideKeyboard()
        }
    }
}

/**
 * Unlike emailZooPix, fills the body with a report template followed by the device info string.
 */
fun Activity.sendFeedback(subject: String) {
    val emailIntent = Intent(Intent.ACTION_SENDTO)
    emailIntent.data = Uri.parse("mailto:")
    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
    emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.report_a_problem_body) + SystemUtils.getDeviceInfoString())
    try {
        // The chooser throws ActivityNotFoundException when nothing handles mailto, which becomes
        // a short toast.
        startActivity(Intent.createChooser(emailIntent, subject))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, getString(R.string.no_email_client_error), Toast.LENGTH_SHORT).show()
    }
}

fun Activity.emailZooPix(subject: String) {
    val emailIntent = Intent(Intent.ACTION_SENDTO)
    emailIntent.data = Uri.parse("mailto:")
    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
    try {
        startActivity(Intent.createChooser(emailIntent, subject))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, getString(R.string.no_email_client_error), Toast.LENGTH_SHORT).show()
    }
}

/**
 * The URL travels as the "url" extra of the started activity.
 */
fun Activity.visitWebsite(url: String) {
    startActivity(AnkoInternals.createIntent(this, WebViewActivity::class.java, arrayOf("url" to url)))
}
