/*
 * Stand-in for Anko Commons (org.jetbrains.anko:anko-commons), which no registry serves:
 * intentFor (Context and androidx Fragment), clearTop, bundleOf and the windowManager property.
 */
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.fragment.app.Fragment
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Activity> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
    AnkoInternals.createIntent(this, T::class.java, params)

inline fun <reified T : Activity> Fragment.intentFor(vararg params: Pair<String, Any?>): Intent =
    AnkoInternals.createIntent(requireActivity(), T::class.java, params)

fun Intent.clearTop(): Intent = apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) }

/**
 * An unsupported value type throws IllegalArgumentException from putValue here; Anko's bundleOf
 * throws AnkoException.
 */
fun bundleOf(vararg params: Pair<String, Any?>): Bundle =
    Bundle().apply { params.forEach { (key, value) -> AnkoInternals.putValue(this, key, value) } }

val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager
