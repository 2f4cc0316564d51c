/*
 * Profile holds one account's profile. Gson builds it from JSON, using the `SerializedName` keys
 * where they differ from the property names, and it travels between Android components as a
 * `Parcelable`. The secondary `Parcel` constructor and `writeToParcel` form a matched pair that
 * must read and write the same fields in the same order and with the same types. `getPet` (and the
 * `pet` property) copies a subset of the fields into a new `Pet`. `CREATOR` is the entry point
 * Android uses to rebuild instances from a parcel.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Only `id` is a primary-constructor property, so the generated `equals`, `hashCode`, `toString`
 * and `copy` use only `id`; two profiles with the same id but different names compare equal.
 */
data class Profile constructor(@SerializedName("_id") var id: Int): Parcelable {
    var ownerId = -1
    var isPetVerified: Boolean = false
    var avatar: Avatar? = null

    /**
     * Read from the JSON key "chatEnabled"; written to the parcel last.
     */
    @SerializedName("chatEnabled")
    var isChatEnabled: Boolean = true

    var isPetRescued: Boolean = false
    var isPetPrivate: Boolean = false
    var isServiceDog: Boolean = false
    var showPetMemorial = false
    /**
     * Reading `username` or `name` before assignment throws; the parcel constructor substitutes ""
     * when the parcel holds null.
     */
    lateinit var username: String
    lateinit var name: String

    lateinit var publicUrl: String

    var isBusiness: Boolean = false
    /**
     * `writeToParcel` reads `.time` on both dates, so they must be assigned before the profile is
     * parceled.
     */
    lateinit var updatedAt: Date
    lateinit var createdAt: Date

    var bio: String? = null
    /**
     * Parceled as epoch milliseconds with 0 meaning null, so a date exactly at epoch 0 comes back
     * as null.
     */
    var birthDate: Date? = null
    var deceasedDate: Date? = null
    /**
     * Parceled by enum name; on reading, any non-null name other than `Male` becomes `Female`.
     */
    var gender: Gender? = null

    /**
     * The body reads values in exactly the order `writeToParcel` writes them, with `id` first
     * because it is consumed by the primary constructor call. Property initializers, including
     * those declared below this constructor, have already run when the body starts.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        avatar = parcel.readParcelable(Avatar::class.java.classLoader)
        isPetVerified = parcel.readByte() != 0.toByte()
        isPetRescued = parcel.readByte() != 0.toByte()
        isPetPrivate = parcel.readByte() != 0.toByte()
        isServiceDog = parcel.readByte() != 0.toByte()
        showPetMemorial = parcel.readByte() != 0.toByte()
        // A null string in the parcel becomes "" so the lateinit property is always assigned.
        username = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        isBusiness = parcel.readByte() != 0.toByte()
        ownerId = parcel.readInt()
        updatedAt = Date(parcel.readLong())
        createdAt = Date(parcel.readLong())
        bio = parcel.readString()
        // A stored 0 decodes to null, mirroring how `writeToParcel` encodes a missing date; for
        // example, 1500000000000 decodes to a `Date`, while 0 decodes to null.
        birthDate = parcel.readLong().takeIf { it != 0L }?.let { Date(it) }
        deceasedDate = parcel.readLong().takeIf { it != 0L }?.let { Date(it) }
        // "Male" maps to `Male`, and any other non-null string, such as "Female" or "Other", maps
        // to `Female`.
        gender = parcel.readString()?.let { if (it == Gender.Male.name) Gender.Male else Gender.Female }
        petType = parcel.readString()
        breed = parcel.readString()
        birthPlace = parcel.readString()
        hometown = parcel.readString()
        mom = parcel.readString()
        dad = parcel.readString()
        siblings = parcel.readString()
        cousins = parcel.readString()
        significantOthers = parcel.readString()
        girlFriend = parcel.readString()
        boyFriend = parcel.readString()
        bestFriend = parcel.readString()
        friends = parcel.readString()
        favoritePlace = parcel.readString()
        favoriteActivity = parcel.readString()
        favoriteFood = parcel.readString()
        favoriteTreat = parcel.readString()
        favoriteToy = parcel.readString()
        website = parcel.readString()
        publicUrl = parcel.readString() ?: ""
        petGuardian = parcel.readString()
        petGuardianEmail = parcel.readString()
        isEmailVerified = parcel.readByte() != 0.toByte()
        followersCount = parcel.readLong()
        followingsCount = parcel.readLong()
        followingStatus = parcel.readString()
        // Fills the list that the `petTags` initializer created rather than assigning a new one.
        parcel.readStringList(petTags)
        businessType = parcel.readString()
        businessPhoneNumber = parcel.readString()
        businessEmail = parcel.readString()
        businessURL = parcel.readString()
        businessDescription = parcel.readString()
        businessFounded = parcel.readInt()
        businessFounder = parcel.readString()
        businessCoFounders = parcel.readString()
        businessPresident = parcel.readString()
        businessServices = parcel.readString()
        businessHistory = parcel.readString()
        businessMission = parcel.readString()
        businessPartners = parcel.readString()
        businessAbout = parcel.readString()
        isChatEnabled = parcel.readByte() != 0.toByte()
    }

    /**
     * Read from the JSON key "species"; `getPet` passes it on as `Pet.species`.
     */
    @SerializedName("species")
    var petType: String? = null
    var breed: String? = null
    var birthPlace: String? = null
    var hometown: String? = null
    var mom: String? = null
    var dad: String? = null
    var siblings: String? = null
    var cousins: String? = null
    var significantOthers: String? = null
    var girlFriend: String? = null
    var boyFriend: String? = null
    var bestFriend: String? = null
    var friends: String? = null
    var favoritePlace: String? = null
    var favoriteActivity: String? = null
    var favoriteFood: String? = null
    var favoriteTreat: String? = null
    var favoriteToy: String? = null
    var website: String? = null
    var petGuardian: String? = null
    var petGuardianEmail: String? = null
    var isEmailVerified: Boolean = false
    var followersCount: Long = 0
    var followingsCount: Long = 0

    var followingStatus: String? = null

    var petTags: ArrayList<String>? = ArrayList()
    var businessType: String? = null
    var businessPhoneNumber: String? = null
    var businessEmail: String? = null
    var businessURL: String? = null
    var businessDescription: String? = null
    /**
     * Stays -1 unless the JSON or a parcel supplies a value.
     */
    var businessFounded: Int = -1
    var businessFounder: String? = null
    var businessCoFounders: String? = null
    var businessPresident: String? = null
    var businessServices: String? = null
    var businessHistory: String? = null
    var businessMission: String? = null
    var businessPartners: String? = null
    var businessAbout: String? = null

    /**
     * Each write here has a matching read at the same position in the `Parcel` constructor;
     * adding, removing or reordering a field on one side shifts every value after it on the other
     * side.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeParcelable(avatar, flags)
        parcel.writeByte((if (isPetVerified) 1 else 0).toByte())
        parcel.writeByte((if (isPetRescued) 1 else 0).toByte())
        parcel.writeByte((if (isPetPrivate) 1 else 0).toByte())
        parcel.writeByte((if (isServiceDog) 1 else 0).toByte())
        parcel.writeByte((if (showPetMemorial) 1 else 0).toByte())
        parcel.writeString(username)
        parcel.writeString(name)
        parcel.writeByte((if (isBusiness) 1 else 0).toByte())
        parcel.writeInt(ownerId)
        parcel.writeLong(updatedAt.time)
        parcel.writeLong(createdAt.time)
        parcel.writeString(bio)
        // A null date is encoded as 0, which the reader turns back into null.
        parcel.writeLong(birthDate?.time ?: 0)
        parcel.writeLong(deceasedDate?.time ?: 0)
        parcel.writeString(gender?.name)
        parcel.writeString(petType)
        parcel.writeString(breed)
        parcel.writeString(birthPlace)
        parcel.writeString(hometown)
        parcel.writeString(mom)
        parcel.writeString(dad)
        parcel.writeString(siblings)
        parcel.writeString(cousins)
        parcel.writeString(significantOthers)
        parcel.writeString(girlFriend)
        parcel.writeString(boyFriend)
        parcel.writeString(bestFriend)
        parcel.writeString(friends)
        parcel.writeString(favoritePlace)
        parcel.writeString(favoriteActivity)
        parcel.writeString(favoriteFood)
        parcel.writeString(favoriteTreat)
        parcel.writeString(favoriteToy)
        parcel.writeString(website)
        parcel.writeString(publicUrl)
        parcel.writeString(petGuardian)
        parcel.writeString(petGuardianEmail)
        parcel.writeByte((if (isEmailVerified) 1 else 0).toByte())
        parcel.writeLong(followersCount)
        parcel.writeLong(followingsCount)
        parcel.writeString(followingStatus)
        // `petTags` is written between `followingStatus` and `businessType`, matching the read
        // order.
        parcel.writeStringList(petTags)
        parcel.writeString(businessType)
        parcel.writeString(businessPhoneNumber)
        parcel.writeString(businessEmail)
        parcel.writeString(businessURL)
        parcel.writeString(businessDescription)
        parcel.writeInt(businessFounded)
        parcel.writeString(businessFounder)
        parcel.writeString(businessCoFounders)
        parcel.writeString(businessPresident)
        parcel.writeString(businessServices)
        parcel.writeString(businessHistory)
        parcel.writeString(businessMission)
        parcel.writeString(businessPartners)
        parcel.writeString(businessAbout)
        // The last value written, matching the last read in the constructor.
        parcel.writeByte((if (isChatEnabled) 1 else 0).toByte())
    }

    /**
     * Property form of getPet(), as the callers read it (profile.pet); a new copy on each read.
     */
    val pet: Pet
        /**
         * `JvmName` avoids a JVM signature clash, because this getter would otherwise compile to
         * `getPet()`, the same as the explicit function below.
         */
        @JvmName("petValue") get() = getPet()

    /**
     * Builds a new `Pet` from identity, display and flag fields only; biography, dates, gender,
     * relations and most business details are not carried over. `avatar` is assigned by reference,
     * so both objects share one `Avatar` instance.
     */
    fun getPet(): Pet {
        val pet = Pet(this.id)
        pet.avatar = this.avatar
        pet.name = this.name
        pet.username = this.username
        pet.ownerId = this.ownerId
        pet.isBusiness = this.isBusiness
        pet.breed = this.breed
        pet.species = this.petType
        // Assigned only when non-null, so the `Pet` keeps its own default `businessType`
        // otherwise.
        businessType?.let { pet.businessType = it }

        pet.isPetPrivate = this.isPetPrivate
        pet.isPetRescued = this.isPetRescued
        pet.isPetVerified = this.isPetVerified
        pet.showPetMemorial = this.showPetMemorial
        pet.publicUrl = this.publicUrl
        return pet
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion `CREATOR` produces the static `CREATOR` field that Android looks up to
     * unparcel a `Profile`.
     */
    companion object CREATOR : Parcelable.Creator<Profile> {
        override fun createFromParcel(parcel: Parcel): Profile {
            return Profile(parcel)
        }

        /**
         * Returns an array of nulls for the framework to fill.
         */
        override fun newArray(size: Int): Array<Profile?> {
            return arrayOfNulls(size)
        }
    }
}
