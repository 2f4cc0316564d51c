/*
 * Binds one Post into a RecyclerView row. bind sizes the media views to the image's aspect ratio
 * and fills the author, badges, title, date, comment preview, share, category, pet-tag, pet-show
 * and follow controls. Its click handlers pass the post on to NavigatorUtils, AnalyticsUtils or
 * the listeners the adapter supplies. Because a holder is reused for many posts, most blocks first
 * reset a view and then set it again only when this post needs it. bind creates followListener and
 * unfollowListener, and setFollowAccepted, setFollowPending and setNotFollowing read them, so bind
 * must have run with showFollowButton true before any of those three is called.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.ui.PlayerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.DateTimeUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.MentionsUtil
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.NumberFormatter
import com.dradavia.zoopix.android.util.PetTagsUtil
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.ExpandableTextView
import com.dradavia.zoopix.android.view.adapter.interfaces.PostOptionsListener
import com.dradavia.zoopix.android.view.adapter.interfaces.ShareOptionsListener

/**
 * Open, with bind declared open and updateLicks protected, so subclasses can extend the binding or
 * refresh only the lick row.
 */
open class PostViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Assigned only in bind when showFollowButton is true and read by setNotFollowing; reading it
     * before that assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var followListener: (android.view.View) -> Unit
    /**
     * Assigned with followListener in bind and read by both setFollowAccepted and
     * setFollowPending, so it has the same precondition.
     */
    private lateinit var unfollowListener: (android.view.View) -> Unit
    /**
     * Every return path, including the early ones in the follow-status branch, returns true. Each
     * call rebinds every view listed below for the given post, because the holder may still show a
     * previous post's state.
     */
    public open fun bind(
        post: Post,
        adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
        menuListener: PostOptionsListener?,
        shareListener: ShareOptionsListener?,
        fromPetShow: Boolean,
        screenName: String,
        showFollowButton: Boolean,
        errorListener: (message: String) -> Unit
    ): Boolean {
        // The comment preview starts out cleared here and is set up again further down, only when
        // post.firstComment is present.
        itemView.findViewById<LinearLayout>(R.id.first_comment_container).gone()
        itemView.findViewById<TextView>(R.id.txt_button_more_comments).gone()

        // When both dimensions are positive, the height is the screen width scaled by the image's
        // height/width ratio, using integer division. For example, width 1080 with a 1200x1600
        // image gives 1080*1600/1200 = 1440. If either dimension is zero or less, the existing
        // layout heights are kept.
        if ((post.imageWidth > 0) && (post.imageHeight > 0)) {
            // If the context is not an Activity, getMetrics is skipped and widthPixels stays at
            // its default of zero, so the computed height is zero.
            val displayMetrics = DisplayMetrics()
            (itemView.context as? Activity)?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            val height = displayMetrics.widthPixels * post.imageHeight / post.imageWidth

            // The image and the video player get the same height, so either media type takes the
            // same space in the row.
            itemView.findViewById<ImageView>(R.id.img_post).layoutParams.height = height
            itemView.findViewById<PlayerView>(R.id.video_post).layoutParams.height = height
        }

        // The current pet is read once here and used by the follow logic at the end of bind.
        val current: Pet? = UserUtils.getCurrentPet(itemView.context)

        ImageUtils.loadAvatarWithThumb(itemView.context, post.posterPetAvatar, itemView.findViewById<ImageView>(R.id.img_username))
        itemView.findViewById<TextView>(R.id.txt_post_username)?.let {
            it.text = post.posterPetUsername
        }
        itemView.findViewById<LinearLayout>(R.id.user_container)?.setOnClickListener {
            NavigatorUtils.navigateToProfile(itemView.context as? AppCompatActivity, post)
        }

        // Each badge (verified, rescued, memorial) is set both ways, because a recycled row may
        // still show the previous post's badge.
        if (post.isPetVerified) {
            itemView.findViewById<ImageView>(R.id.img_pet_verified)?.let {
                it.visible()
            }
        } else {
            itemView.findViewById<ImageView>(R.id.img_pet_verified)?.let {
                it.gone()
            }
        }
        if (post.isPetRescued) {
            itemView.findViewById<ImageView>(R.id.img_pet_rescued)?.let {
                it.visible()
            }
        } else {
            itemView.findViewById<ImageView>(R.id.img_pet_rescued)?.let {
                it.gone()
            }
        }
        if (post.showPetMemorial) {
            itemView.findViewById<ImageView>(R.id.img_pet_memorial)?.let {
                it.visible()
            }
        } else {
            itemView.findViewById<ImageView>(R.id.img_pet_memorial)?.let {
                it.gone()
            }
        }

        // The title is cleared first, and shown again only when post.title is non-null and not
        // empty.
        itemView.findViewById<ExpandableTextView>(R.id.txt_post_title)?.let {
            it.gone()
        }
        post.title?.let {
            if (it.isNotEmpty()) {
                itemView.findViewById<ExpandableTextView>(R.id.txt_post_title)?.let {
                    it.visible()
                }
                // The listener writes expansion back into the Post, and isTitleExpanded is passed
                // in on the next bind, so the title stays expanded after the row is scrolled away
                // and rebound.
                itemView.findViewById<ExpandableTextView>(R.id.txt_post_title)?.onExpandedListener =
                    object : ExpandableTextView.OnExpandedListener {
                        override fun onExpanded() {
                            post.isTitleExpanded = true
                        }
                    }
                MentionsUtil.setTextWithMentionsAndHashTags(
                    itemView.context,
                    itemView.findViewById<ExpandableTextView>(R.id.txt_post_title),
                    it,
                    isTextExpanded = post.isTitleExpanded,
                    links = post.links
                )
            }
        }
        // comments count
        if (post.commentsCount > 0) {
            // The count is shown only when it is above zero, as the text
            // NumberFormatter.formatCount returns.
            itemView.findViewById<TextView>(R.id.txt_comments_count)?.let {
                it.visible()
            }
            itemView.findViewById<TextView>(R.id.txt_comments_count)?.let {
                it.text = NumberFormatter.formatCount(post.commentsCount)
            }
        } else {
            itemView.findViewById<TextView>(R.id.txt_comments_count)?.let {
                it.gone()
            }
        }
        itemView.findViewById<ImageView>(R.id.ic_comments)?.let {
            it.setImageDrawable(AppCompatResources.getDrawable(itemView.context, R.drawable.ic_comment))
        }
        itemView.findViewById<TextView>(R.id.txt_post_date)?.let {
            it.text = DateTimeUtils.getRelativeTimeText(post.createdAt)
        }

        // The lick count and lick button are handled in updateLicks, which can also be called on
        // its own to refresh just that part.
        updateLicks(post, adapter)

        // With a first comment, the preview and the more-comments link are turned back on, and the
        // comment text gets the same expansion write-back as the title, stored in
        // isFirstCommentExpanded.
        if (post.firstComment != null) {
            itemView.findViewById<LinearLayout>(R.id.first_comment_container)?.let {
                it.visible()
            }
            itemView.findViewById<TextView>(R.id.txt_button_more_comments)?.let {
                it.visible()
            }
            post.firstComment?.let {
                itemView.findViewById<ExpandableTextView>(R.id.txt_first_comment_text)?.onExpandedListener =
                    object : ExpandableTextView.OnExpandedListener {
                        override fun onExpanded() {
                            post.isFirstCommentExpanded = true
                        }
                    }
                MentionsUtil.setTextWithMentionsAndHashTags(
                    itemView.context,
                    itemView.findViewById<ExpandableTextView>(R.id.txt_first_comment_text),
                    it.comment,
                    author = it.commenterPet,
                    onNormalTextClickListener = {
                        if (itemView.findViewById<ExpandableTextView>(R.id.txt_first_comment_text) is ExpandableTextView) {
                            // Tapping plain text in the preview expands it the first time; once it
                            // is expanded, the same tap opens the comments screen. The enclosing
                            // type check is false when findViewById returns null, so the tap then
                            // does nothing.
                            if (itemView.findViewById<ExpandableTextView>(R.id.txt_first_comment_text).isExpanded) {
                                NavigatorUtils.navigateToComments(itemView.context as? AppCompatActivity, post, fromPetShow)
                            } else {
                                itemView.findViewById<ExpandableTextView>(R.id.txt_first_comment_text).onExpand()
                            }
                        }
                    },
                    isTextExpanded = post.isFirstCommentExpanded,
                    links = it.links
                )
            }
            // Both this link and btn_comments below lead to navigateToComments. Each reports a
            // different label to AnalyticsUtils, so the two entry points can be told apart.
            itemView.findViewById<TextView>(R.id.txt_button_more_comments)?.setOnClickListener {
                AnalyticsUtils.trackCustomEventGoToComments("view more comments link")
                NavigatorUtils.navigateToComments(itemView.context as? AppCompatActivity, post, fromPetShow)
            }
        } else {
            itemView.findViewById<LinearLayout>(R.id.first_comment_container)?.let {
                it.gone()
            }
            itemView.findViewById<TextView>(R.id.txt_button_more_comments)?.let {
                it.gone()
            }
        }

        // The share icon is cleared first. In the private branch it comes back only when the match
        // below holds.
        itemView.findViewById<ImageView>(R.id.ic_share_post)?.let {
            it.gone()
        }

        // The analytics source passed to the share listeners depends only on fromPetShow.
        val source = if (fromPetShow) {
            AnalyticsUtils.ShareSource.SourcePetShowPost
        } else {
            AnalyticsUtils.ShareSource.SourcePost
        }
        if (post.isPetPrivate) {
            // If the pet is private only show the share button if the logged user is the pet owner
            val currentPet: Pet? = UserUtils.getCurrentPet(itemView.context)
            // For a private pet, the icon is shown only when the stored current pet's ownerId
            // equals the post's posterPetOwnerId. In that case it gets PrivateShareClickListener,
            // while public posts get ShareClickListener.
            if (currentPet?.ownerId == post.posterPetOwnerId) {
                itemView.findViewById<ImageView>(R.id.ic_share_post)?.let {
                    it.visible()
                }
                itemView.findViewById<ImageView>(R.id.ic_share_post)?.setOnClickListener(
                    PrivateShareClickListener(shareListener, post, source)
                )
            }
        } else {
            itemView.findViewById<ImageView>(R.id.ic_share_post)?.let {
                it.visible()
            }
            itemView.findViewById<ImageView>(R.id.ic_share_post)?.setOnClickListener(
                ShareClickListener(shareListener, post, source)
            )
        }

        itemView.findViewById<LinearLayout>(R.id.btn_comments)?.setOnClickListener {
            AnalyticsUtils.trackCustomEventGoToComments("comments button")
            NavigatorUtils.navigateToComments(itemView.context as? AppCompatActivity, post, fromPetShow)
        }

        // The options listener is created on every bind, even when menuListener is null.
        itemView.findViewById<TextView>(R.id.txt_post_options)?.setOnClickListener(PostOptionsClickListener(menuListener, post))

        // Needs love / zoopermart button.
        itemView.findViewById<ImageButton>(R.id.btn_needs_love_zoopermart)?.let { btn ->
            btn.gone()
            // The drawable and listener are cleared along with visibility, so a post in neither
            // category keeps no button from the row's previous post.
            btn.setImageDrawable(null)
            btn.setOnClickListener(null)
        }
        // For needsLove, the button is made visible first. It gets an icon and
        // NeedsLoveClickListener only if a URL is found, preferring needsLoveURL and falling back
        // to businessURL when needsLoveURL is null or empty.
        if (post.category == "needsLove") {
            itemView.findViewById<ImageButton>(R.id.btn_needs_love_zoopermart)?.let { btn ->
                btn.visible()
            }
            val url = if (post.needsLoveURL.isNullOrEmpty()) {
                post.businessURL
            } else {
                post.needsLoveURL
            }
            if (!url.isNullOrEmpty()) {
                itemView.findViewById<ImageButton>(R.id.btn_needs_love_zoopermart)?.setImageDrawable(
                    ContextCompat.getDrawable(
                        itemView.context,
                        R.drawable.ic_needslove_circle_small
                    )
                )
                itemView.findViewById<ImageButton>(R.id.btn_needs_love_zoopermart)?.setOnClickListener(
                    NeedsLoveClickListener(url, this)
                )
            }
        } else if(post.category == "zoopermart") {
            itemView.findViewById<ImageButton>(R.id.btn_needs_love_zoopermart)?.let { btn ->
                btn.visible()
            }
            val url = if (post.zoopermartURL.isNullOrEmpty()) {
                post.businessURL
            } else {
                post.zoopermartURL
            }
            if (!url.isNullOrEmpty()) {
                itemView.findViewById<ImageButton>(R.id.btn_needs_love_zoopermart)?.setImageDrawable(
                    ContextCompat.getDrawable(
                        itemView.context,
                        R.drawable.ic_zoopermarket_circle_small
                    )
                )
                itemView.findViewById<ImageButton>(R.id.btn_needs_love_zoopermart)?.setOnClickListener(
                    ZoopermartClickListener(url, this)
                )
            }
        }

        // pet photo tags
        val petPhotoTags = post.petPhotoTags
        // Tags are drawn only for a non-null, non-empty list. The frame is emptied first so that
        // showPetTags does not add onto tag views left from an earlier bind.
        if (petPhotoTags != null && petPhotoTags.size > 0) {
            itemView.findViewById<ImageView>(R.id.img_tag_icon)?.let { imgTagIcon ->
                imgTagIcon.visible()
            }
            // The delete listener is given the tag list, this holder and the post, and showPetTags
            // receives it together with the frame.
            val petTagsDeleteListener = PetTagsDeleteListener(petPhotoTags, this, post)
            itemView.findViewById<FrameLayout>(R.id.frame_layout_tag_pet)?.let { frameLayout ->
                frameLayout.removeAllViews()
            }
            PetTagsUtil.showPetTags(post, itemView.findViewById<FrameLayout>(R.id.frame_layout_tag_pet), petTagsDeleteListener)
        } else {
            itemView.findViewById<ImageView>(R.id.img_tag_icon)?.let { imgTagIcon ->
                imgTagIcon.gone()
            }
            itemView.findViewById<FrameLayout>(R.id.frame_layout_tag_pet)?.let { frameLayout ->
                frameLayout.gone()
            }
        }

        // Only petshow posts get this button. Every other category clears it in the else branch.
        if (post.category == "petshow") {
            val btnPetshow = itemView.findViewById<ImageButton>(R.id.btn_petshow_post)
            btnPetshow.setImageDrawable(AppCompatResources.getDrawable(itemView.context, R.drawable.ic_petshow))
            itemView.findViewById<ImageButton>(R.id.btn_petshow_post)?.let { btn ->
                btn.visible()
            }
            itemView.findViewById<ImageButton>(R.id.btn_petshow_post)?.setOnClickListener {
                (itemView.context as? AppCompatActivity)?.let {
                    // The stored pet-show status is read at click time, not at bind time, so the
                    // choice reflects the state when the user taps.
                    val petshowStatus = UserUtils.getPetShowStatus(it)
                    val createdAt = post.createdAt
                    if (petshowStatus != null && petshowStatus.current != null && createdAt != null) {
                        // The live detail screen opens only when the current show is open and the
                        // post was created strictly between startAt and endAt. For example, a show
                        // running from 10:00 to 12:00 and a post at 11:00 go to the live detail. A
                        // post at exactly 12:00, a closed show, or any missing value goes to the
                        // history detail.
                        if (petshowStatus.current!!.isOpen &&
                            petshowStatus.current!!.startAt.time < createdAt.time &&
                            petshowStatus.current!!.endAt.time > createdAt.time
                        ) {
                            NavigatorUtils.navigateToPetShowPostDetail(it, post, fromDeepLink = false, shouldLoadPost = true)
                        } else {
                            NavigatorUtils.navigateToPetShowHistoryPostDetail(it, post, fromDeepLink = false, shouldLoadPost = true)
                        }
                    } else {
                        NavigatorUtils.navigateToPetShowHistoryPostDetail(it, post, fromDeepLink = false, shouldLoadPost = true)
                    }
                }
            }
        } else {
            itemView.findViewById<ImageButton>(R.id.btn_petshow_post)?.let { btn ->
                btn.gone()
            }
        }

        ///
        /// manage followings button
        ///
        if (!showFollowButton) {
            itemView.findViewById<LinearLayout>(R.id.action_button)?.let {
                it.invisible()
            }
        } else {
            // The listeners are rebuilt on every bind with this post and the current pet, so the
            // setter methods always act on the post most recently bound.
            followListener = FollowClickListener(this, post, current, screenName, errorListener)
            unfollowListener = UnfollowClickListener(this, post, current, screenName)

            // When no current pet is stored, nothing below changes the action button, so it keeps
            // the state from the previous bind.
            if (current != null) {
                // A post from the current pet never offers following itself.
                if (current.id == post.posterPetId) {
                    itemView.findViewById<LinearLayout>(R.id.action_button)?.let {
                        it.invisible()
                    }
                } else {
                    // An accepted follow hides the button and returns without calling
                    // setFollowAccepted. Pending and any other status, including null, go through
                    // the matching setter, which also makes the button visible.
                    when (post.followingStatus) {
                        "FOLLOW_ACCEPTED" -> {
                            itemView.findViewById<LinearLayout>(R.id.action_button)?.let {
                                it.invisible()
                            }
                            return true
                        }

                        "FOLLOW_PENDING" -> {
                            setFollowPending()
                            return true
                        }

                        else -> setNotFollowing()
                    }
                }
            }
        }

        return true
    }

    /**
     * Shows the accepted state and attaches unfollowListener, but does not change visibility. That
     * differs from the two setters below, which both make the button visible.
     */
    fun setFollowAccepted() {
        itemView.context?.let {
            itemView.findViewById<ImageView>(R.id.img_button)?.let {
                it.setImageDrawable(itemView.context.getDrawable(R.drawable.ic_accentmark_circle))
            }
            itemView.findViewById<LinearLayout>(R.id.action_button)?.let {
                it.setOnClickListener(unfollowListener)
            }
            itemView.findViewById<TextView>(R.id.txt_action)?.let {
                it.setTextColor(ContextCompat.getColor(itemView.context, R.color.primary))
            }
            itemView.findViewById<TextView>(R.id.txt_action)?.let {
                it.text = itemView.context.getString(R.string.following)
            }
        }
    }

    /**
     * Shows the pending state in gray text. Tapping it uses unfollowListener, the same listener as
     * the accepted state.
     */
    fun setFollowPending() {
        itemView.context?.let {
            itemView.findViewById<ImageView>(R.id.img_button)?.let {
                it.setImageDrawable(itemView.context.getDrawable(R.drawable.ic_setings_requested_invited))
            }
            itemView.findViewById<LinearLayout>(R.id.action_button)?.let {
                it.setOnClickListener(unfollowListener)
            }
            itemView.findViewById<TextView>(R.id.txt_action)?.let {
                it.setTextColor(ContextCompat.getColor(itemView.context, android.R.color.darker_gray))
            }
            itemView.findViewById<TextView>(R.id.txt_action)?.let {
                it.text = itemView.context.getString(R.string.following_requested)
            }
            itemView.findViewById<LinearLayout>(R.id.action_button)?.let {
                it.visible()
            }
        }
    }

    /**
     * Shows the follow prompt and attaches followListener, which is the only place that listener
     * is attached to a view.
     */
    fun setNotFollowing() {
        itemView.context?.let {
            itemView.findViewById<ImageView>(R.id.img_button)?.let {
                it.setImageDrawable(itemView.context.getDrawable(R.drawable.ic_add))
            }
            itemView.findViewById<LinearLayout>(R.id.action_button)?.let {
                it.setOnClickListener(followListener)
            }
            itemView.findViewById<TextView>(R.id.txt_action)?.let {
                it.setTextColor(ContextCompat.getColor(itemView.context, R.color.primary))
            }
            itemView.findViewById<TextView>(R.id.txt_action)?.let {
                it.text = itemView.context.getString(R.string.follow)
            }
            itemView.findViewById<LinearLayout>(R.id.action_button)?.let {
                it.visible()
            }
        }
    }

    /**
     * Lick
     */
    protected fun updateLicks(post: Post, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) {
        // click listeners
        val lickListener = LickListener(this, post, adapter)
        // Both lick listeners are created on every call, with this holder and the adapter. Only
        // the one matching post.liked is attached below.
        val unlickListener = UnlickListener(this, post, adapter)
        // Passes the poster's owner id, pet id and post id to navigateToLickers, so the lickers
        // list is scoped to this post.
        val licksCountListener = View.OnClickListener {
            NavigatorUtils.navigateToLickers(itemView.context as? AppCompatActivity, post.posterPetOwnerId, post.posterPetId, post.id)
        }
        // licks counter
        when {
            // licksCount is a Long. Zero clears the count view, exactly one uses the singular
            // one_lick string, and anything else formats the number into the licks string, so 2
            // shows the formatted 2.
            post.licksCount == 0L -> itemView.findViewById<TextView>(R.id.txt_likes_count)?.let {
                it.gone()
            }
            post.licksCount == 1L -> {
                itemView.findViewById<TextView>(R.id.txt_likes_count)?.let {
                    it.visible()
                }
                itemView.findViewById<TextView>(R.id.txt_likes_count)?.let {
                    it.text = itemView.context.getString(R.string.one_lick)
                }
            }
            else -> {
                itemView.findViewById<TextView>(R.id.txt_likes_count)?.let {
                    it.visible()
                }
                itemView.findViewById<TextView>(R.id.txt_likes_count)?.let {
                    it.text = itemView.context.getString(R.string.licks, NumberFormatter.formatCount(post.licksCount))
                }
            }
        }
        // button
        if (post.liked) {
            // A liked post shows the selected icon and taps go to unlickListener. Otherwise it
            // shows the plain icon and taps go to lickListener.
            itemView.findViewById<ImageView>(R.id.img_lick)?.let {
                it.setImageResource(R.drawable.ic_lick_selected)
            }
            itemView.findViewById<ImageView>(R.id.img_lick)?.let {
                it.setOnClickListener(unlickListener)
            }
        } else {
            itemView.findViewById<ImageView>(R.id.img_lick)?.let {
                it.setImageResource(R.drawable.ic_lick)
            }
            itemView.findViewById<ImageView>(R.id.img_lick)?.let {
                it.setOnClickListener(lickListener)
            }
        }
        // count
        if (post.licksCount > 0) {
            // The count opens the lickers list only when there is at least one lick. With zero
            // licks, no new listener is attached.
            itemView.findViewById<TextView>(R.id.txt_likes_count)?.let {
                it.setOnClickListener(licksCountListener)
            }
        }
    }
}
