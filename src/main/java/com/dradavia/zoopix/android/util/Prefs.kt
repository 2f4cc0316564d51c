/*
 * Declares the stored fields of a PreferenceRoom entity named "Prefs"; the library's annotation
 * processor generates the preference accessors from it. Each @KeyName fixes the storage key, so a
 * Kotlin field can be renamed without touching saved data, but changing a key name leaves values
 * saved under the old key unread. Field initializers supply the defaults for absent keys. Fields
 * with BaseGsonConverter are stored as JSON strings and rebuilt through that converter, and
 * @JvmField exposes each field directly instead of through getters.
 */
package com.dradavia.zoopix.android.util

import com.skydoves.preferenceroom.KeyName
import com.skydoves.preferenceroom.PreferenceEntity
import com.skydoves.preferenceroom.TypeConverter
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.PetShowStatus
import com.dradavia.zoopix.android.model.User
import com.dradavia.zoopix.android.network.api.request.UserRequest
import kotlin.jvm.JvmField

@PreferenceEntity(name = "Prefs")
open class Prefs {
    @KeyName(name = "firstTime")
    @JvmField
    val firstTime: Boolean = true


    @KeyName(name = "token")
    @JvmField
    var token: String? = null

    @KeyName(name = "sendbirdToken")
    @JvmField
    var sendbirdToken: String? = null

    /**
     * The whole Pet object is saved as JSON, so a change to the Pet model changes how strings
     * saved earlier decode.
     */
    @KeyName(name = "currentPet")
    @TypeConverter(converter = BaseGsonConverter::class)
    @JvmField
    var currentPet: Pet? = null

    @KeyName(name = "user")
    @TypeConverter(converter = BaseGsonConverter::class)
    @JvmField
    var user: User? = null

    @KeyName(name = "firstPet")
    @JvmField
    var firstPet: Boolean = false

    @KeyName(name = "logoutCalled")
    @JvmField
    var logoutCalled: Boolean = false

    @KeyName(name = "loggedInWithGoogle")
    @JvmField
    var loggedInWithGoogle: Boolean = false

    @KeyName(name = "followingVisible")
    @JvmField
    val followingVisible: Boolean = true

    @KeyName(name = "agreedPromise")
    @JvmField
    var agreedPromise: Boolean = false

    @KeyName(name = "muted")
    @JvmField
    var muted: Boolean = false

    @KeyName(name = "galleryMuted")
    @JvmField
    var galleryMuted: Boolean = false

    @KeyName(name = "shouldRefreshNotifications")
    @JvmField
    var shouldRefreshNotifications: Boolean = false

    @KeyName(name = "shouldRefreshNotificationsIcon")
    @JvmField
    var shouldRefreshNotificationsIcon: Boolean = false

    @KeyName(name = "petShowStatus")
    @TypeConverter(converter = BaseGsonConverter::class)
    @JvmField
    var petShowStatus: PetShowStatus? = null

    @KeyName(name = "mutedBackup")
    @JvmField
    var mutedBackup: Boolean = false

    /**
     * Stored as a nullable string rather than a Boolean, and null until first written;
     * canPostToNeedsLove below works the same way.
     */
    @KeyName(name = "canPostToZoopermart")
    @JvmField
    var canPostToZoopermart: String? = null

    @KeyName(name = "canPostToNeedsLove")
    @JvmField
    var canPostToNeedsLove: String? = null

    @KeyName(name = "lastAccessPetShowStatus")
    @TypeConverter(converter = BaseGsonConverter::class)
    @JvmField
    var lastAccessPetShowStatus: PetShowStatus? = null

    /**
     * This nested UserRequest type is also stored through the Gson converter rather than as a
     * plain value.
     */
    @KeyName(name = "userType")
    @TypeConverter(converter = BaseGsonConverter::class)
    @JvmField
    var userType: UserRequest.Companion.UserType? = null

    @KeyName(name = "profileTabVisible")
    @JvmField
    val profileTabVisible: Boolean = true

    @KeyName(name = "lastPicturePath")
    @JvmField
    var lastPicturePath: String? = null

    @KeyName(name = "uuidFirstTime")
    @JvmField
    val uuidFirstTime: String = ""

    @KeyName(name = "wasCurrentPetInvalidated")
    @JvmField
    var wasCurrentPetInvalidated: Boolean = false

    /**
     * A list of Int values kept as one JSON array; its default is an empty list, not null.
     */
    @KeyName(name = "winnerNotificationsRead")
    @TypeConverter(converter = BaseGsonConverter::class)
    @JvmField
    val winnerNotificationsRead: ArrayList<Int> = arrayListOf()

    @KeyName(name = "firstTimeChatIsEnabled")
    @JvmField
    val firstTimeChatIsEnabled: Boolean = true

    @KeyName(name = "showPopUpFirstTime")
    @JvmField
    val showPopUpFirstTime: Boolean = true
}
