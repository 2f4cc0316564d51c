/*
 * Stand-in for PreferenceRoom (com.github.skydoves:preferenceroom), which no registry serves.
 * The project already holds the processor's output (util/Preference_Prefs.java), so only the
 * annotations it is written with and the listener marker it extends are needed.
 */
package com.skydoves.preferenceroom

import kotlin.reflect.KClass

/** Marks a class whose fields become one SharedPreferences file of the given name. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class PreferenceEntity(val name: String = "")

/** The key a field is stored under. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class KeyName(val name: String = "")

/** The class that turns a field of an object type into a stored string and back. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class TypeConverter(val converter: KClass<*>)

/** Marks a field that the generated component fills in. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class InjectPreference
