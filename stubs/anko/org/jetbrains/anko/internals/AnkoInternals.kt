/*
 * Stand-in for Anko Commons (org.jetbrains.anko:anko-commons), which no registry serves:
 * AnkoInternals.createIntent, which builds an explicit Intent with the given extras.
 */
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

object AnkoInternals {
    @JvmStatic
    fun <T> createIntent(context: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent
            where T : Activity {
        val extras = Bundle()
        params.forEach { (key, value) -> putValue(extras, key, value) }
        return Intent(context, clazz).putExtras(extras)
    }

    @JvmStatic
    fun putValue(bundle: Bundle, key: String, value: Any?) {
        // Object arrays other than those of Int, Long and Boolean fall to putSerializable here,
        // and an unsupported type throws IllegalArgumentException, where Anko throws
        // AnkoException.
        when (value) {
            null -> bundle.putSerializable(key, null)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Float -> bundle.putFloat(key, value)
            is Double -> bundle.putDouble(key, value)
            is Short -> bundle.putShort(key, value)
            is Byte -> bundle.putByte(key, value)
            is Char -> bundle.putChar(key, value)
            is String -> bundle.putString(key, value)
            is CharSequence -> bundle.putCharSequence(key, value)
            is Bundle -> bundle.putBundle(key, value)
            is Parcelable -> bundle.putParcelable(key, value)
            is IntArray -> bundle.putIntArray(key, value)
            is LongArray -> bundle.putLongArray(key, value)
            is BooleanArray -> bundle.putBooleanArray(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            else -> throw IllegalArgumentException("Extra \"$key\" has an unsupported type ${value.javaClass.name}")
        }
    }
}
