/*
 * Shows a paged list of notifications in a RecyclerView, with one row layout and holder class for
 * each family of notification types. getItemViewType maps each item's type string to a view type
 * number, and onCreateItemViewHolder inflates the layout and holder for that number.
 * onBindViewHolder first works out whether a section header goes above the row, then hands the
 * item, the header flag and the header text to the holder's bind. Holders that extend
 * GenericNotificationViewHolder share one bind, which subclasses extend after calling super. The
 * click listeners and spans in the other files reach back to the adapter through the holders.
 */
package com.dradavia.zoopix.android.view.adapter

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.util.DateTimeUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.adapter.diff.NotificationDiffCallback

/**
 * Header text put above the first highlighted pet show row; onBindViewHolder writes the same value
 * as a literal.
 */
const val PET_SHOW = "PET SHOW"

/**
 * View type numbers. getItemViewType returns these values as literals and onCreateItemViewHolder
 * matches the same literals, so a new or changed type must be kept equal in all three places. 0 is
 * taken by the extra network row and 1 by the plain notification row.
 */
const val TYPE_PETSHOWS = 2

const val TYPE_PETSHOW_WINNER = 3

const val TYPE_PETSHOW_RANKING = 4

const val TYPE_MASS_NOTIFICATION = 5

const val TYPE_FOLLOW = 6

const val TYPE_FOLLOW_REQUEST = 7

const val TYPE_BIRTHDAY = 8

/**
 * Shared by post comments, comment mentions, comments by someone else and comment likes.
 */
const val TYPE_POST_COMMENTS = 9

/**
 * Pet show counterparts of the post comment types, including comment likes on pet show posts.
 */
const val TYPE_PETSHOW_POST_COMMENTS = 10

/**
 * Values of ZoopixNotification.type. getItemViewType compares item types to these same strings
 * written as literals, and a type not listed there falls to the plain row, view type 1.
 */
const val NOTIFICATION_TYPE_COMMENT_LIKED = "COMMENT_LIKED"

const val NOTIFICATION_TYPE_FOLLOW = "FOLLOW"

const val NOTIFICATION_TYPE_FOLLOW_REQUEST = "FOLLOW_REQUEST"

const val NOTIFICATION_TYPE_FOLLOW_ACCEPTED = "FOLLOW_ACCEPTED"

const val NOTIFICATION_TYPE_MASS_NOTIFICATION = "MASS_NOTIFICATION"

const val NOTIFICATION_TYPE_POST_COMMENTED = "POST_COMMENTED"

const val NOTIFICATION_TYPE_POST_COMMENTED_BY_SOMEONE_ELSE = "POST_COMMENTED_BY_SOMEONE_ELSE"

const val NOTIFICATION_TYPE_POST_COMMENT_MENTION = "POST_COMMENT_MENTION"

const val NOTIFICATION_TYPE_PETSHOW_POST_COMMENTED = "PETSHOW_POST_COMMENTED"

const val NOTIFICATION_TYPE_PETSHOW_POST_COMMENTED_BY_SOMEONE_ELSE = "PETSHOW_POST_COMMENTED_BY_SOMEONE_ELSE"

const val NOTIFICATION_TYPE_PETSHOW_POST_COMMENT_MENTION = "PETSHOW_POST_COMMENT_MENTION"

const val NOTIFICATION_TYPE_PET_BIRTHDAY = "PET_BIRTHDAY"

const val NOTIFICATION_TYPE_PET_TAGGED_IN_PHOTO = "PET_TAGGED_IN_PHOTO"

const val NOTIFICATION_TYPE_POST_LIKED = "POST_LIKED"

const val NOTIFICATION_TYPE_POST_MENTION = "POST_MENTION"

const val NOTIFICATION_TYPE_PETSHOW_STARTED = "PETSHOW_STARTED"

const val NOTIFICATION_TYPE_PETSHOW_ENDED = "PETSHOW_ENDED"

const val NOTIFICATION_TYPE_PETSHOW_RANKING = "PETSHOW_PET_RANKING"

const val NOTIFICATION_TYPE_PETSHOW_WINNER_1_PLACE = "PETSHOW_WINNER_1_PLACE"

const val NOTIFICATION_TYPE_PETSHOW_WINNER_2_PLACE = "PETSHOW_WINNER_2_PLACE"

const val NOTIFICATION_TYPE_PETSHOW_WINNER_3_PLACE = "PETSHOW_WINNER_3_PLACE"

const val NOTIFICATION_TYPE_PETSHOW_WINNER_RIBBON = "PETSHOW_WINNER_RIBBON"

/**
 * Rows of this type show the message as plain text, without title or message spans.
 */
const val NOTIFICATION_TYPE_ZOOPIX_NEWS = "ZOOPIX_NEWS"

const val NOTIFICATION_TYPE_PETSHOW_COMMENT_LIKED = "PETSHOW_COMMENT_LIKED"

/**
 * Header texts chosen by read state. NEW goes above an unread row that starts the list or follows
 * a highlighted row. PREVIOUS goes above a read row that follows an unread one, or above a read
 * row that starts the regular part of the list.
 */
const val NEW = "NEW"

const val PREVIOUS = "PREVIOUS"

/**
 * Values of ZoopixNotification.origin; onBindViewHolder only tests for HIGHLIGHTED, using the
 * literal.
 */
const val ORIGIN_NOTIFICATIONS = "NOTIFICATIONS"

const val ORIGIN_HIGHLIGHTED = "HIGHLIGHTED"

/**
 * Extends NetworkAwarePagedAdapter with NotificationDiffCallback and passes retry through to it.
 * View type 0 is the extra row, 1 is a plain notification, and 2 to 10 are the types below.
 */
class NotificationsListAdapter(retry: () -> Unit):
    NetworkAwarePagedAdapter<ZoopixNotification>(retry, NotificationDiffCallback()) {

    var onReviewRequestListener: ((ZoopixNotification) -> Unit)? = null
    /**
     * WinnerClick invokes this with the tapped notification; while it is null, a tap on a winner
     * row does nothing.
     */
    var onPetShowWinnerClickListener: ((ZoopixNotification) -> Unit)? = null

    /**
     * Each branch pairs a layout with its holder. Types 6 to 10 and the fallback share
     * item_notification and differ only in their holder's bind and click handling. Any number not
     * listed, including 1, gets a NotificationViewHolder.
     */
    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val viewHolder = when (viewType) {
            2 -> {
                val view = inflater.inflate(R.layout.item_notif_petshow, parent, false)
                PetshowViewHolder(view)
            }
            3 -> {
                val view = inflater.inflate(R.layout.item_notif_petshow_winner, parent, false)
                PetshowWinnerViewHolder(view)
            }
            4 -> {
                val view = inflater.inflate(R.layout.item_notif_petshow_ranking, parent, false)
                PetshowRankingViewHolder(view)
            }
            5 -> {
                val view = inflater.inflate(R.layout.item_mass_notification, parent, false)
                MassNotificationViewHolder(view)
            }
            6 -> {
                val view = inflater.inflate(R.layout.item_notification, parent, false)
                FollowViewHolder(view)
            }
            7 -> {
                val view = inflater.inflate(R.layout.item_notification, parent, false)
                FollowRequestViewHolder(view)
            }
            8 -> {
                val view = inflater.inflate(R.layout.item_notification, parent, false)
                BirthdayViewHolder(view)
            }
            9 -> {
                val view = inflater.inflate(R.layout.item_notification, parent, false)
                PostCommentsViewHolder(view)
            }
            10 -> {
                val view = inflater.inflate(R.layout.item_notification, parent, false)
                PetshowPostCommentsViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.item_notification, parent, false)
                NotificationViewHolder(view)
            }
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // A section header is shown above highlighted pet show items and where the read state changes
        var divHeader = ""
        // The last position never gets a header. Worked example, with more rows after these:
        // positions 0 and 1 highlighted, 2 and 3 unread, 4 read. Position 0 gets PET SHOW and 1
        // gets nothing. Position 2 gets NEW because the row above is highlighted, 3 gets nothing,
        // and 4 gets PREVIOUS because it is read and 3 is unread.
        val showHeader = if (position == itemCount - 1 || position >= itemCount - 1) {
            false
        } else {
            // A null item gets no header.
            val current = getItem(position)

            if (current != null) {
                if (position == 0) {
                    // Only the first highlighted row carries PET SHOW; later highlighted rows
                    // return false below.
                    if (current.origin == "HIGHLIGHTED") {
                        divHeader = "PET SHOW"
                        true
                    } else {
                        // At position 0 there is no row above, so prev is null and the header
                        // falls to the read-state choice in the last else branch.
                        val prev: ZoopixNotification? = if (position == 0) {
                            null
                        } else {
                            getItem(position - 1)
                        }

                        if (prev != null) {
                            if (prev.origin != "HIGHLIGHTED") {
                                if (current.read && !prev.read) {
                                    divHeader = "PREVIOUS"
                                    true
                                } else {
                                    false
                                }
                            } else {
                                divHeader = if (!current.read) {
                                    "NEW"
                                } else {
                                    "PREVIOUS"
                                }
                                true
                            }
                        } else {
                            // A first row that is not highlighted always gets a header: NEW if
                            // unread, PREVIOUS if read.
                            divHeader = if (!current.read) {
                                "NEW"
                            } else {
                                "PREVIOUS"
                            }
                            true
                        }
                    }
                } else if (current.origin == "HIGHLIGHTED") {
                    false
                } else {
                    // For a row past the first that is not highlighted, the row above decides.
                    val prev = getItem(position - 1)

                    // Between two rows that are not highlighted, a header appears only on the step
                    // from unread to read. A read row after a read row, or an unread row after a
                    // read row, gets none.
                    if (prev != null && prev.origin != "HIGHLIGHTED") {
                        if (current.read && !prev.read) {
                            divHeader = "PREVIOUS"
                            true
                        } else {
                            false
                        }
                    } else {
                        // The row above is null or highlighted, so this row starts the regular
                        // list and always gets NEW or PREVIOUS.
                        divHeader = if (!current.read) {
                            "NEW"
                        } else {
                            "PREVIOUS"
                        }
                        true
                    }
                }
            } else {
                false
            }
        }

        // Each holder class extends RecyclerView.ViewHolder or GenericNotificationViewHolder
        // directly, so no branch shadows a later one. A holder of any other class, such as the
        // extra row's, is not bound here. The item may be null: every bind skips its work for
        // null, except BirthdayViewHolder's icon toggles.
        when (holder) {
            is FollowRequestViewHolder -> {

                val notification = getItem(position)

                holder.bind(notification, showHeader, divHeader)
            }
            is FollowViewHolder -> {

                val notification = getItem(position)

                holder.bind(notification, showHeader, divHeader)
            }

            is MassNotificationViewHolder -> {

                val notification = getItem(position)

                holder.bind(notification, showHeader, divHeader)
            }
            is PetshowRankingViewHolder -> {

                val notification = getItem(position)

                holder.bind(notification, showHeader, divHeader)
            }
            is PetshowWinnerViewHolder -> {

                val notification = getItem(position)

                holder.bind(notification, showHeader, divHeader)
            }
            is PetshowViewHolder -> {

                val notification = getItem(position)

                holder.bind(notification, showHeader, divHeader)
            }

            is NotificationViewHolder -> {

                val notification = getItem(position)

                holder.bind(notification, showHeader, divHeader)
            }
            is BirthdayViewHolder -> {

                val notification = getItem(position)

                holder.bind(notification, showHeader, divHeader)
            }
            is PostCommentsViewHolder -> {

                val notification = getItem(position)

                holder.bind(notification, showHeader, divHeader)
            }
            is PetshowPostCommentsViewHolder -> {

                val notification = getItem(position)

                holder.bind(notification, showHeader, divHeader)
            }
        }
    }

    /**
     * The extra row is recognised first, at the last position, so it never reaches getItem. A null
     * item, or a type not listed, gets 1.
     */
    override fun getItemViewType(position: Int): Int {

        // 0 is the extra network state row, 1 a plain notification
        return if (hasExtraRow() && position == itemCount - 1) 0
        else {
            val row: Int

            val item =
                getItem(position)
            // Several type strings share one view type. COMMENT_LIKED and the post comment types
            // all use 9, so they share PostCommentsViewHolder.
            when (item?.type) {
                "PETSHOW_ENDED", "PETSHOW_STARTED" -> {
                    row = 2
                }
                "PETSHOW_WINNER_1_PLACE", "PETSHOW_WINNER_2_PLACE", "PETSHOW_WINNER_3_PLACE", "PETSHOW_WINNER_RIBBON" -> {
                    row = 3
                }
                "PETSHOW_PET_RANKING" -> {
                    row = 4
                }
                "MASS_NOTIFICATION" -> {
                    row = 5
                }
                "FOLLOW_ACCEPTED", "FOLLOW" -> {
                    row = 6
                }
                "FOLLOW_REQUEST" -> {
                    row = 7
                }
                "PET_BIRTHDAY" -> {
                    row = 8
                }
                "POST_COMMENTED", "POST_COMMENT_MENTION" ->{
                    row=9
                }
                "POST_COMMENTED_BY_SOMEONE_ELSE", "COMMENT_LIKED" ->{
                    row=9
                }
                "PETSHOW_COMMENT_LIKED", "PETSHOW_POST_COMMENTED", "PETSHOW_POST_COMMENTED_BY_SOMEONE_ELSE", "PETSHOW_POST_COMMENT_MENTION"->{
                    // All four pet show comment types, including PETSHOW_COMMENT_LIKED, use 10.
                    row=10
                }
                else -> {
                    row = 1
                }
            }

            row
        }
    }

    /**
     * Holder for view type 9. It shows the generic row plus the post thumbnail on the right, and a
     * button that opens the post's comments at the notification's comment.
     */
    inner class PostCommentsViewHolder(view: View): GenericNotificationViewHolder(view) {
        /**
         * Used by the generic bind for the span over the message part of the text.
         */
        override fun getMessageClickableSpan(notification: ZoopixNotification): ClickableSpan =
            PostCommentsMessageSpan(this,notification)

        override fun bind(notification: ZoopixNotification?, showHeader: Boolean, headerText: String): Boolean {
            // super.bind must come first: it resets the right-side icons and sets up the avatar
            // and text, and this method then sets the right image and button on top.
            super.bind(notification, showHeader, headerText)

            notification?.let {
                // Holders are reused, so a row without a post clears the listener and image that a
                // previous binding may have left.
                it.post?.let { post ->
                    ImageUtils.loadImgPostWithThumb(
                        itemView.context,
                        post.image,
                        itemView.findViewById(R.id.img_right),
                        ImageSize.SMALL
                    )

                    itemView.findViewById<LinearLayout>(R.id.button_right).setOnClickListener(
                        PostCommentsButtonClick(post, this, notification))
                } ?: clearRightButton()
            }

            return true
        }
    }

    /**
     * Holder for view type 10. It works like PostCommentsViewHolder but reads petShowPost instead
     * of post.
     */
    inner class PetshowPostCommentsViewHolder(view: View): GenericNotificationViewHolder(view) {
        override fun getMessageClickableSpan(notification: ZoopixNotification): ClickableSpan =
            PetshowPostCommentsMessageSpan(this,notification)
        override fun bind(notification: ZoopixNotification?, showHeader: Boolean, headerText: String): Boolean {
            super.bind(notification, showHeader, headerText)

            notification?.let {
                // With no petShowPost, the right button and image are cleared, even if the generic
                // bind drew a post image there.
                it.petShowPost?.let { post ->
                    ImageUtils.loadImgPostWithThumb(
                        itemView.context,
                        post.image,
                        itemView.findViewById(R.id.img_right),
                        ImageSize.SMALL
                    )

                    itemView.findViewById<LinearLayout>(R.id.button_right).setOnClickListener(
                        PetshowPostCommentsButtonClick(post, this, notification))
                } ?: clearRightButton()
            }

            return true
        }
    }

    /**
     * Fallback holder for view type 1 and any number not listed.
     */
    inner class NotificationViewHolder(view: View): GenericNotificationViewHolder(view) {
        override fun getMessageClickableSpan(notification: ZoopixNotification): ClickableSpan =
            NotificationMessageSpan(this, notification)
        override fun bind(notification: ZoopixNotification?, showHeader: Boolean, headerText: String): Boolean {
            super.bind(notification, showHeader, headerText)

            notification?.let {

                // The right button gets a NotificationButtonClick for the post. With no post it is
                // cleared, so a reused row does not keep an old listener.
                it.post?.let { post ->
                    itemView.findViewById<LinearLayout>(R.id.button_right).setOnClickListener(
                            NotificationButtonClick(post, this)
                        )
                } ?: clearRightButton()
            }

            return true
        }
    }

    /**
     * Holder for FOLLOW_REQUEST rows. It swaps the right picture for the review icon and relabels
     * the profile text.
     */
    inner class FollowRequestViewHolder(view: View): GenericNotificationViewHolder(view) {
        override fun getMessageClickableSpan(notification: ZoopixNotification): ClickableSpan =
            FollowRequestMessageSpan(this, notification)
        override fun bind(notification: ZoopixNotification?, showHeader: Boolean, headerText: String): Boolean {
            super.bind(notification, showHeader, headerText)

            notification?.let {
                // These visibility changes undo the generic bind's defaults, so they must run
                // after super.bind.
                itemView.findViewById<ImageView>(R.id.img_review)?.visible()
                itemView.findViewById<ImageView>(R.id.img_birthday)?.gone()
                itemView.findViewById<ImageView>(R.id.img_right)?.gone()

                val txtProfile = itemView.findViewById<TextView>(R.id.txt_profile)
                // super.bind set this text and hid the view; the text is overwritten here and the
                // view shown again below.
                txtProfile.text = itemView.context.getString(R.string.follow_review)

                val currentPet = UserUtils.getCurrentPet(itemView.context)

                // FollowRequestDeclineClick is attached when no current pet is stored or the
                // notification's petId differs from its id, and FollowRequestAcceptClick when they
                // match. The check runs at bind time, so a later change of current pet takes
                // effect only when the row is bound again.
                if (currentPet == null || it.petId != currentPet.id) {
                    itemView.findViewById<LinearLayout>(R.id.button_right).setOnClickListener(
                        FollowRequestDeclineClick(this, notification)
                    )
                } else {
                    itemView.findViewById<LinearLayout>(R.id.button_right).setOnClickListener(
                        FollowRequestAcceptClick(this, notification)
                    )
                }

                txtProfile.visible()
            }

            return true
        }
    }

    /**
     * Holder for FOLLOW and FOLLOW_ACCEPTED rows; it keeps the default GenericMessageSpan.
     */
    inner class FollowViewHolder(view: View): GenericNotificationViewHolder(view) {
        override fun bind(notification: ZoopixNotification?, showHeader: Boolean, headerText: String): Boolean {
            super.bind(notification, showHeader, headerText)

            notification?.let {

                // emitterPetId must be non-null; the generic bind already throws on a null one.
                val pet = Pet(it.emitterPetId!!)
                pet.ownerId = it.emitterUserId

                // Puts the emitter's avatar in img_right, replacing any post image the generic
                // bind loaded.
                ImageUtils.loadAvatar(
                    itemView.context,
                    ImageUtils.getPetAvatarUrl(it.emitterPetId!!),
                    itemView.findViewById(R.id.img_right),
                    false
                )

                // The whole row is clickable here, while the generic bind only makes the avatar
                // clickable.
                itemView.setOnClickListener(FollowClick(pet, this, it))

                itemView.findViewById<TextView>(R.id.txt_profile).visible()
            }

            return true
        }
    }

    /**
     * Holder for MASS_NOTIFICATION rows, with its own layout and header view; it does not share
     * the generic bind.
     */
    inner class MassNotificationViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind(notification: ZoopixNotification?, showHeader: Boolean, headerText: String): Boolean {
            notification?.let {
                if (showHeader) {
                    itemView.findViewById<TextView>(R.id.txt_header_title).text = headerText
                    itemView.findViewById<View>(R.id.notifications_header_mass).visible()
                } else {
                    itemView.findViewById<View>(R.id.notifications_header_mass).gone()
                }

                // A null emitterPetId throws here, as in the generic bind.
                val pet = Pet(it.emitterPetId!!)
                pet.ownerId = it.emitterUserId
                itemView.setOnClickListener(MassClick(pet, this, showHeader, headerText, notification))
                // The text is the title, a colon and a space, then the message, and the bold span
                // ends after the colon. Example: title Hi and message Hello give "Hi: Hello", bold
                // over characters 0 to 2, that is Hi and the colon.
                val txt1 = "${it.title}: "
                val txtFull = SpannableString("$txt1${it.message}")
                if ( it.title!=null ){
                    txtFull.setSpan(StyleSpan(Typeface.BOLD), 0, it.title!!.length + 1, 0)
                }
                itemView.findViewById<TextView>(R.id.txt_title).text = txtFull


                it.createdAt?.let { createdAt ->
                    itemView.findViewById<TextView>(R.id.txt_created_at).text = DateTimeUtils.formatNotificationTime(
                        createdAt
                    )
                }

                // The avatar comes from emitterAvatar.original here, not from getPetAvatarUrl as
                // in the generic rows.
                it.emitterAvatar?.let { avatar ->
                    avatar.original?.let { url ->
                        ImageUtils.loadAvatar(itemView.context, url, itemView.findViewById(R.id.img_pet_avatar))
                    }
                }
            }

            return true
        }
    }

    /**
     * Base of the rows that share item_notification: header, avatar, clickable title and message
     * spans, time and post thumbnail. Subclasses call super.bind first and then adjust icons,
     * labels and click targets.
     */
    abstract inner class GenericNotificationViewHolder(view: View): RecyclerView.ViewHolder(view) {
        // The listener classes outside the adapter reach it through the holder.
        val adapter get() = this@NotificationsListAdapter

        /** A row with no post shows no picture on the right, and its button opens nothing. */
        protected fun clearRightButton() {
            itemView.findViewById<LinearLayout>(R.id.button_right).setOnClickListener(null)
            itemView.findViewById<ImageView>(R.id.img_right)?.setImageDrawable(null)
        }


        /**
         * Default span over the message part: a GenericMessageSpan for a Pet built from the
         * emitter ids. It requires emitterPetId to be non-null.
         */
        protected open fun getMessageClickableSpan(notification: ZoopixNotification): ClickableSpan =
            GenericMessageSpan(this, Pet(notification.emitterPetId!!).apply {
                ownerId = notification.emitterUserId
            })

        open fun bind(notification: ZoopixNotification?, showHeader: Boolean, headerText: String): Boolean {
            notification?.let {

                // Resets the three right-side icons to the plain layout on every bind, because
                // holders are reused and subclasses change these after super.
                itemView.findViewById<ImageView>(R.id.img_right)?.visible()
                itemView.findViewById<ImageView>(R.id.img_birthday)?.gone()
                itemView.findViewById<ImageView>(R.id.img_review)?.gone()

                if (showHeader) {
                    itemView.findViewById<TextView>(R.id.txt_header_title).text = headerText
                    itemView.findViewById<View>(R.id.notifications_header).visible()
                } else {
                    itemView.findViewById<View>(R.id.notifications_header).gone()
                }

                // A null emitterPetId throws a NullPointerException here, so every generic row
                // needs one.
                val pet = Pet(it.emitterPetId!!)
                pet.ownerId = it.emitterUserId
                itemView.findViewById<ImageView>(R.id.img_pet_avatar).setOnClickListener(
                    GenericBindAvatarClick(pet, this, showHeader, headerText, it)
                )

                // ZOOPIX_NEWS rows show the message as plain text; all other types get title and
                // message spans.
                if (it.type != "ZOOPIX_NEWS") {
                    // The spans index into the message alone, treating its first title.length + 1
                    // characters as the title part. For a title of length 3, the title span covers
                    // characters 0 to 3 and character 4 is in neither span. The message span runs
                    // from 5 up to, but not including, the last character. A message shorter than
                    // the title length plus 3 makes setSpan throw, since start would pass end.
                    val txt1 = "${it.message}"
                    val txtFull = SpannableString(txt1)
                    val title = it.title
                    // With no title, the text shows unstyled and without spans.
                    if (title != null) {
                        txtFull.setSpan(
                            GenericBindTitleClick(pet, txtFull, txt1, this, showHeader, headerText, it),
                            0, title.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        txtFull.setSpan(
                            getMessageClickableSpan(it),
                            title.length + 2, txt1.lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    itemView.findViewById<TextView>(R.id.txt_title).also {
                        // Without LinkMovementMethod, the ClickableSpans would not react to taps.
                        it.movementMethod = LinkMovementMethod.getInstance()
                        it.text = txtFull
                    }
                } else {
                    itemView.findViewById<TextView>(R.id.txt_title).text = it.message
                }

                it.createdAt?.let { createdAt ->
                    itemView.findViewById<TextView>(R.id.txt_created_at).text = DateTimeUtils.formatNotificationTime(
                        createdAt
                    )
                }

                // The avatar URL is derived from emitterPetId, not from a field of the
                // notification.
                ImageUtils.loadAvatar(itemView.context,
                    ImageUtils.getPetAvatarUrl(it.emitterPetId!!),
                    itemView.findViewById(R.id.img_pet_avatar),
                    false)

                // This label is set for the generic case but hidden at the end; Follow and
                // FollowRequest rows show it again after super.bind.
                itemView.findViewById<TextView>(R.id.txt_profile).text =
                    itemView.context.getString(R.string.notification_profile)

                // A post without an image shows a grey profile placeholder. With no post,
                // img_right is left as is, and subclasses that need to clear it do so.
                it.post?.let { post ->
                    if (post.image != null) {
                        ImageUtils.loadImgPostWithThumb(itemView.context,
                            post.image,
                            itemView.findViewById(R.id.img_right),
                            ImageSize.SMALL
                        )
                    }else{
                        itemView.findViewById<ImageView>(R.id.img_right).setImageDrawable(itemView.context!!.getDrawable(R.drawable.ic_avatar_profile_lightgrey))
                    }
                }

                itemView.findViewById<TextView>(R.id.txt_profile).gone()
            }

            return true
        }
    }

    /**
     * Holder for the four winner types, with its own layout, header and container click.
     */
    inner class PetshowWinnerViewHolder(view: View): RecyclerView.ViewHolder(view) {
        // The listener classes outside the adapter reach it through the holder.
        val adapter get() = this@NotificationsListAdapter

        fun bind(notification: ZoopixNotification?, showHeader: Boolean, headerText: String): Boolean {
            notification?.let {
                if (showHeader) {
                    itemView.findViewById<TextView>(R.id.txt_header_title).text = headerText
                    itemView.findViewById<View>(R.id.notifications_header_winner).visible()
                } else {
                    itemView.findViewById<View>(R.id.notifications_header_winner).gone()
                }

                // Only the container is clickable; through WinnerClick, the tap goes to the
                // adapter's onPetShowWinnerClickListener.
                itemView.findViewById<RelativeLayout>(R.id.notification_container).setOnClickListener(
                    WinnerClick(this, showHeader, headerText, it)
                )

                itemView.findViewById<TextView>(R.id.txt_msg).text = it.message

                it.createdAt?.let { createdAt -> itemView.findViewById<TextView>(R.id.txt_created_at_winner).text = DateTimeUtils.formatNotificationTime(createdAt) }

                // getItemViewType routes only these four types here, so each bound row gets one of
                // these trophy images.
                when (it.type) {
                    "PETSHOW_WINNER_1_PLACE" -> itemView.findViewById<ImageView>(R.id.img_trophy).setImageResource(R.drawable.ic_trophy_awards_gold)
                    "PETSHOW_WINNER_2_PLACE" -> itemView.findViewById<ImageView>(R.id.img_trophy).setImageResource(R.drawable.ic_trophy_awards_silver)
                    "PETSHOW_WINNER_3_PLACE" -> itemView.findViewById<ImageView>(R.id.img_trophy).setImageResource(R.drawable.ic_trophy_awards_bronze)
                    "PETSHOW_WINNER_RIBBON" -> itemView.findViewById<ImageView>(R.id.img_trophy).setImageResource(R.drawable.ic_toppet_ribbon_blue)
                }
            }

            return true
        }
    }
    /**
     * Holder for PETSHOW_PET_RANKING rows.
     */
    inner class PetshowRankingViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind(notification: ZoopixNotification?, showHeader: Boolean, headerText: String): Boolean {
            notification?.let {
                if (showHeader) {
                    itemView.findViewById<TextView>(R.id.txt_header_title).text = headerText
                    itemView.findViewById<View>(R.id.notifications_header_ranking).visible()
                } else {
                    itemView.findViewById<View>(R.id.notifications_header_ranking).gone()
                }

                itemView.findViewById<TextView>(R.id.txt_petshow_msg_ranking).text = it.message

                // The thumbnail comes from petShowPost, not post.
                it.petShowPost?.let { petShowPost ->
                    ImageUtils.loadImgPostWithThumb(itemView.context,
                        petShowPost.image,
                        itemView.findViewById(R.id.img_post_ranking),
                        ImageSize.SMALL)
                }

                it.createdAt?.let { createdAt -> itemView.findViewById<TextView>(R.id.txt_created_at_petshow_ranking).text = DateTimeUtils.formatNotificationTime(createdAt) }

                // RankingClick decides the target screen at tap time from the stored pet show
                // status.
                itemView.setOnClickListener(RankingClick(this, showHeader, headerText, it))

            }

            return true
        }
    }

    /**
     * Holder for PETSHOW_STARTED and PETSHOW_ENDED rows.
     */
    inner class PetshowViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind(notification: ZoopixNotification?, showHeader: Boolean, headerText: String): Boolean {
            notification?.let {
                if (showHeader) {
                    itemView.findViewById<TextView>(R.id.txt_header_title).text = headerText
                    itemView.findViewById<View>(R.id.notifications_header_petshow).visible()
                } else {
                    itemView.findViewById<View>(R.id.notifications_header_petshow).gone()
                }

                when {
                    // Any type but PETSHOW_STARTED is treated as ended; given getItemViewType,
                    // that can only be PETSHOW_ENDED. The results view is hidden for a started
                    // show and shown for an ended one.
                    it.type == "PETSHOW_STARTED" -> {
                        itemView.findViewById<TextView>(R.id.txt_title_petshow).text = "${itemView.context.getString(
                            R.string.just_started)}"
                        itemView.findViewById<TextView>(R.id.txt_results).gone()
                    }
                    else -> {
                        itemView.findViewById<TextView>(R.id.txt_title_petshow).text = "${itemView.context.getString(
                            R.string.just_finished)}"
                        itemView.findViewById<TextView>(R.id.txt_results).visible()
                    }
                }

                itemView.findViewById<TextView>(R.id.txt_petshow_msg).text = it.message

                it.createdAt?.let { createdAt -> itemView.findViewById<TextView>(R.id.txt_created_at_petshow).text = DateTimeUtils.formatNotificationTime(createdAt) }

                // PetshowClick reads the pet show status when tapped, so the target can change
                // after binding.
                itemView.findViewById<RelativeLayout>(R.id.petshow_notification_container).setOnClickListener(
                    PetshowClick(this, showHeader, headerText, it)
                )

            }

            return true
        }
    }

    /**
     * Holder for PET_BIRTHDAY rows: the generic row with the birthday icon in place of the right
     * picture.
     */
    inner class BirthdayViewHolder(view: View): GenericNotificationViewHolder(view) {
        override fun bind(notification: ZoopixNotification?, showHeader: Boolean, headerText: String): Boolean {
            super.bind(notification, showHeader, headerText)

            // These run even when notification is null, and they must follow super.bind, which
            // sets img_right visible and img_birthday gone.
            itemView.findViewById<ImageView>(R.id.img_right)?.gone()
            itemView.findViewById<ImageView>(R.id.img_birthday)?.visible()
            itemView.findViewById<ImageView>(R.id.img_review)?.gone()

            return true
        }
    }
}
