package com.dradavia.zoopix.android.util

import com.google.gson.Gson

/**
 * Stores an object field of Prefs as its JSON text and reads it back as the given class. A missing
 * value (null) reads back as null.
 */
class BaseGsonConverter<T>(private val clazz: Class<T>) {

    fun convertObject(obj: T): String = Gson().toJson(obj)

    fun convertType(string: String?): T? = if (string == null) null else Gson().fromJson(string, clazz)
}
