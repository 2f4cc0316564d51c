/*
 * Holds one post as both a Gson-mapped JSON model and an Android Parcelable, so the same object
 * can be decoded from the server and passed between components. The secondary constructor rebuilds
 * a post from a Parcel by reading values in exactly the order writeToParcel writes them, and the
 * CREATOR companion routes unparcelling through that constructor. equals and hashCode cover every
 * property, including two expansion flags that the parcel does not carry. posterPet assembles a
 * Pet from the flat poster fields.
 */
package com.dradavia.zoopix.android.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * The constructor parameter id is filled from the JSON key "_id" and is also the first int in the
 * parcel layout.
 */
data class Post(@SerializedName("_id") var id: Int) : Parcelable {

  /**
   * Not written to the parcel, so a parcelled copy always comes back with false here. It still
   * takes part in equals and hashCode, so toggling it makes an otherwise identical post unequal.
   */
  var isTitleExpanded: Boolean = false

  var isFirstCommentExpanded: Boolean = false

  var title: String? = null
  var audio: Boolean = false
  var category: String? = null
  /**
   * The JSON key "likesCount" is stored under the property name licksCount.
   */
  @SerializedName("likesCount")
  var licksCount: Long = 0
  var commentsCount: Long = 0
  var firstComment: Comment? = null
  var image: PostImage? = null
  var posterPetAvatar: Avatar? = null
  /**
   * Non-null with an empty default; the parcel constructor substitutes "" when the parcel holds a
   * null string, so the type holds either way.
   */
  var posterPetUsername: String = ""
  var liked: Boolean = false
  var createdAt: Date? = null
  var imageHeight: Int = 0
  var imageWidth: Int = 0
  var posterPetOwnerId: Int = 0
  var posterPetId: Int = 0
  var publicUrl: String = ""
  var originalVideoUrl: String? = null
  var videoUrl: String? = null
  var petShowPostId: Int = 0
  var rate: Double = 0.0
  var ranking: Int = 0
  /**
   * Filled from the JSON key "rank_count".
   */
  @SerializedName("rank_count")
  var rankCount: Long = 0
  var votes: Long = 0
  /**
   * Nullable, so it is parcelled with writeValue and readValue, which keep null distinct from 0.
   */
  var yourVote: Int? = null
  var awardRate: Double = 0.0
  var awardRanking: Int = 0
  var award: AwardType? = null
  var pet: Pet? = null
  var petShowEndAt: Date? = null
  var petShowStartAt: Date? = null
  var zoopermartURL: String? = null
  var needsLoveURL: String? = null
  var businessURL: String? = null
  var isPetPrivate: Boolean = false
  var isPetVerified: Boolean = false
  var isPetRescued: Boolean = false
  var showPetMemorial: Boolean = false

  /**
   * These lists start empty rather than null. The parcel constructor relies on petTags already
   * existing, because readStringList fills a list it is given.
   */
  var petTags: ArrayList<String>? = ArrayList()
  var petPhotoTags: ArrayList<PetTag>? = ArrayList()
  var links: ArrayList<Link> = ArrayList()

  var followingStatus: String? = null

  /**
   * The primary constructor runs first with the leading int as id, then the property initializers,
   * then this body. Each read must match writeToParcel step for step; swapping two reads of the
   * same type silently misassigns values, and a type mismatch corrupts every later read.
   */
  constructor(parcel: Parcel) : this(parcel.readInt()) {
    title = parcel.readString()
    audio = parcel.readByte() != 0.toByte()
    category = parcel.readString()
    licksCount = parcel.readLong()
    commentsCount = parcel.readLong()
    posterPetUsername = parcel.readString() ?: ""
    liked = parcel.readByte() != 0.toByte()
    imageHeight = parcel.readInt()
    imageWidth = parcel.readInt()
    posterPetOwnerId = parcel.readInt()
    posterPetId = parcel.readInt()
    publicUrl = parcel.readString() ?: ""
    petShowPostId = parcel.readInt()
    rate = parcel.readDouble()
    ranking = parcel.readInt()
    rankCount = parcel.readLong()
    votes = parcel.readLong()
    // readValue returns a boxed Int or null, mirroring writeValue(yourVote).
    yourVote = parcel.readValue(Int::class.java.classLoader) as Int?
    originalVideoUrl = parcel.readString()
    videoUrl = parcel.readString()
    awardRate = parcel.readDouble()
    awardRanking = parcel.readInt()
    // The award travels as its enum name; a null string leaves award null. For example, a written
    // "GOLD" is mapped back with AwardType.valueOf("GOLD").
    award = parcel.readString()?.let { AwardType.valueOf(it) }
    pet = parcel.readParcelable(Pet::class.java.classLoader)
    zoopermartURL = parcel.readString()
    needsLoveURL = parcel.readString()
    businessURL = parcel.readString()
    isPetPrivate = parcel.readByte() != 0.toByte()
    isPetVerified = parcel.readByte() != 0.toByte()
    isPetRescued = parcel.readByte() != 0.toByte()
    showPetMemorial = parcel.readByte() != 0.toByte()
    // Dates travel as nullable epoch milliseconds. A null read leaves the field at its null
    // default, so a post with no start date round-trips without one.
    parcel.readValue(Long::class.java.classLoader).let {
      if (it != null) {
        petShowStartAt = Date(it as Long)
      }
    }
    parcel.readValue(Long::class.java.classLoader).let {
      if (it != null) {
        petShowEndAt = Date(it as Long)
      }
    }
    parcel.readValue(Long::class.java.classLoader).let {
      if (it != null) {
        createdAt = Date(it as Long)
      }
    }
    image = parcel.readParcelable(PostImage::class.java.classLoader)
    posterPetAvatar = parcel.readParcelable(Avatar::class.java.classLoader)
    firstComment = parcel.readParcelable(Comment::class.java.classLoader)
    parcel.readStringList(petTags)
    // readTypedList appends into the list it receives, so fresh lists are assigned first and the
    // CREATOR of each element type builds the items.
    petPhotoTags = ArrayList()
    parcel.readTypedList(petPhotoTags, PetTag.CREATOR)
    links = ArrayList()
    parcel.readTypedList(links, Link.CREATOR)
    followingStatus = parcel.readString()
  }

  /**
   * Builds a new Pet on every access from posterPetId, posterPetOwnerId, posterPetUsername and
   * posterPetAvatar. Changes made to the returned Pet do not flow back into this post. This getter
   * is separate from the pet property.
   */
  val posterPet: Pet
    get() {
      val pet = Pet(posterPetId)
      pet.ownerId = posterPetOwnerId
      pet.username = posterPetUsername
      pet.avatar = posterPetAvatar
      return pet
    }

  /**
   * Compares all declared properties one by one and returns false at the first difference,
   * including the two expansion flags.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as Post

    if (id != other.id) return false
    if (title != other.title) return false
    if (audio != other.audio) return false
    if (category != other.category) return false
    if (licksCount != other.licksCount) return false
    if (commentsCount != other.commentsCount) return false
    if (firstComment != other.firstComment) return false
    if (image != other.image) return false
    if (posterPetAvatar != other.posterPetAvatar) return false
    if (posterPetUsername != other.posterPetUsername) return false
    if (liked != other.liked) return false
    if (createdAt != other.createdAt) return false
    if (imageHeight != other.imageHeight) return false
    if (imageWidth != other.imageWidth) return false
    if (posterPetOwnerId != other.posterPetOwnerId) return false
    if (posterPetId != other.posterPetId) return false
    if (publicUrl != other.publicUrl) return false
    if (originalVideoUrl != other.originalVideoUrl) return false
    if (videoUrl != other.videoUrl) return false
    if (petShowPostId != other.petShowPostId) return false
    if (rate != other.rate) return false
    if (ranking != other.ranking) return false
    if (rankCount != other.rankCount) return false
    if (votes != other.votes) return false
    if (yourVote != other.yourVote) return false
    if (awardRate != other.awardRate) return false
    if (awardRanking != other.awardRanking) return false
    if (award != other.award) return false
    if (pet != other.pet) return false
    if (petShowEndAt != other.petShowEndAt) return false
    if (petShowStartAt != other.petShowStartAt) return false
    if (zoopermartURL != other.zoopermartURL) return false
    if (needsLoveURL != other.needsLoveURL) return false
    if (businessURL != other.businessURL) return false
    if (isPetPrivate != other.isPetPrivate) return false
    if (isPetVerified != other.isPetVerified) return false
    if (isPetRescued != other.isPetRescued) return false
    if (showPetMemorial != other.showPetMemorial) return false
    if (petTags != other.petTags) return false
    if (petPhotoTags != other.petPhotoTags) return false
    if (links != other.links) return false
    if (followingStatus != other.followingStatus) return false
    if (isTitleExpanded != other.isTitleExpanded) return false
    if (isFirstCommentExpanded != other.isFirstCommentExpanded) return false

    return true
  }

  /**
   * Folds each property into the running value with the usual multiply-by-31 step, and a null
   * property adds 0. For example, id 5 followed by a null title gives 31 * 5 + 0 = 155 before
   * audio is mixed in.
   */
  override fun hashCode(): Int {
    var result = id
    result = 31 * result + (title?.hashCode() ?: 0)
    result = 31 * result + audio.hashCode()
    result = 31 * result + (category?.hashCode() ?: 0)
    result = 31 * result + licksCount.hashCode()
    result = 31 * result + commentsCount.hashCode()
    result = 31 * result + (firstComment?.hashCode() ?: 0)
    result = 31 * result + (image?.hashCode() ?: 0)
    result = 31 * result + (posterPetAvatar?.hashCode() ?: 0)
    result = 31 * result + posterPetUsername.hashCode()
    result = 31 * result + liked.hashCode()
    result = 31 * result + (createdAt?.hashCode() ?: 0)
    result = 31 * result + imageHeight
    result = 31 * result + imageWidth
    result = 31 * result + posterPetOwnerId
    result = 31 * result + posterPetId
    result = 31 * result + publicUrl.hashCode()
    result = 31 * result + (originalVideoUrl?.hashCode() ?: 0)
    result = 31 * result + (videoUrl?.hashCode() ?: 0)
    result = 31 * result + petShowPostId
    result = 31 * result + rate.hashCode()
    result = 31 * result + ranking
    result = 31 * result + rankCount.hashCode()
    result = 31 * result + votes.hashCode()
    // A null vote and a vote of 0 add the same amount here; equals still tells them apart.
    result = 31 * result + (yourVote ?: 0)
    result = 31 * result + awardRate.hashCode()
    result = 31 * result + awardRanking
    result = 31 * result + (award?.hashCode() ?: 0)
    result = 31 * result + (pet?.hashCode() ?: 0)
    result = 31 * result + (petShowEndAt?.hashCode() ?: 0)
    result = 31 * result + (petShowStartAt?.hashCode() ?: 0)
    result = 31 * result + (zoopermartURL?.hashCode() ?: 0)
    result = 31 * result + (needsLoveURL?.hashCode() ?: 0)
    result = 31 * result + (businessURL?.hashCode() ?: 0)
    result = 31 * result + isPetPrivate.hashCode()
    result = 31 * result + isPetVerified.hashCode()
    result = 31 * result + isPetRescued.hashCode()
    result = 31 * result + showPetMemorial.hashCode()
    result = 31 * result + (petTags?.hashCode() ?: 0)
    result = 31 * result + (petPhotoTags?.hashCode() ?: 0)
    result = 31 * result + links.hashCode()
    result = 31 * result + (followingStatus?.hashCode() ?: 0)
    result = 31 * result + isTitleExpanded.hashCode()
    result = 31 * result + isFirstCommentExpanded.hashCode()
    return result
  }

  /**
   * This order is the wire format read back by the Parcel constructor. Any field that is added,
   * removed or moved must change in both places.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(id)
    parcel.writeString(title)
    parcel.writeByte(if (audio) 1 else 0)
    parcel.writeString(category)
    parcel.writeLong(licksCount)
    parcel.writeLong(commentsCount)
    parcel.writeString(posterPetUsername)
    parcel.writeByte(if (liked) 1 else 0)
    parcel.writeInt(imageHeight)
    parcel.writeInt(imageWidth)
    parcel.writeInt(posterPetOwnerId)
    parcel.writeInt(posterPetId)
    parcel.writeString(publicUrl)
    parcel.writeInt(petShowPostId)
    parcel.writeDouble(rate)
    parcel.writeInt(ranking)
    parcel.writeLong(rankCount)
    parcel.writeLong(votes)
    // writeValue is used instead of writeInt so that a null vote survives the round trip.
    parcel.writeValue(yourVote)
    parcel.writeString(originalVideoUrl)
    parcel.writeString(videoUrl)
    parcel.writeDouble(awardRate)
    parcel.writeInt(awardRanking)
    parcel.writeString(award?.name)
    parcel.writeParcelable(pet, flags)
    parcel.writeString(zoopermartURL)
    parcel.writeString(needsLoveURL)
    parcel.writeString(businessURL)
    parcel.writeByte(if (isPetPrivate) 1 else 0)
    parcel.writeByte(if (isPetVerified) 1 else 0)
    parcel.writeByte(if (isPetRescued) 1 else 0)
    parcel.writeByte(if (showPetMemorial) 1 else 0)
    // The dates are written in the order start, end and created, which differs from their
    // declaration order; the reader follows this same order.
    parcel.writeValue(petShowStartAt?.time)
    parcel.writeValue(petShowEndAt?.time)
    parcel.writeValue(createdAt?.time)
    parcel.writeParcelable(image, flags)
    parcel.writeParcelable(posterPetAvatar, flags)
    parcel.writeParcelable(firstComment, flags)
    parcel.writeStringList(petTags)
    parcel.writeTypedList(petPhotoTags)
    parcel.writeTypedList(links)
    parcel.writeString(followingStatus)
  }

  /**
   * 0 means the parcel carries no special objects such as file descriptors.
   */
  override fun describeContents(): Int {
    return 0
  }

  /**
   * Replaces the data-class toString, which would print every field, with just the id.
   */
  override fun toString(): String {
    return "Post(id=$id)"
  }

  /**
   * Naming the companion CREATOR gives Post the static CREATOR field that Android looks up when
   * unparcelling.
   */
  companion object CREATOR : Parcelable.Creator<Post> {
    override fun createFromParcel(parcel: Parcel): Post {
      return Post(parcel)
    }

    /**
     * Returns an array of nulls that the framework fills in afterwards.
     */
    override fun newArray(size: Int): Array<Post?> {
      return arrayOfNulls(size)
    }
  }
}
