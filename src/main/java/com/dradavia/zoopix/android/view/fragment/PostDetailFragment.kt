/*
 * Shows one post in detail, loaded either from a Post passed in the arguments or from a deep-link
 * hash, and keeps the screen in step with PostDetailViewModel. onCreate reads the arguments and
 * starts the load; onViewCreated sets up the toolbar, the shared-element name and the media height
 * before observe() connects the LiveData streams to the view. Post results go to
 * PostDetailFragmentObserver, which is handed this fragment, while the internal methods update the
 * follow button, lick row, mute control and delete or edit actions. The nullable player is shared
 * state: its playback follows the lifecycle and its volume follows the mute setting.
 */
package com.dradavia.zoopix.android.view.fragment

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.transition.TransitionInflater

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.NumberFormatter
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.OnSelectedDelegate
import com.dradavia.zoopix.android.view.adapter.interfaces.PostOptionsListener
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel
import com.dradavia.zoopix.android.view.viewmodel.PostDetailViewModel
import com.dradavia.zoopix.android.view.viewmodel.UserProfileViewModel

/**
 * Also acts as the options-menu listener for the post and as an OnSelectedDelegate, whose callback
 * pushes the current post value through the observers again.
 */
class PostDetailFragment : ZoopixFragment(), PostOptionsListener, OnSelectedDelegate {


    /**
     * Scoped to this fragment, so each detail screen loads its own post.
     */
    private lateinit var viewModel: PostDetailViewModel
    /**
     * Scoped to the activity, so its flags are shared with other screens; it is only assigned when
     * an activity is present in onCreate.
     */
    private lateinit var mainViewModel: MainViewModel


    companion object {
        @JvmField
        val TAG = "PostDetailFragment"

        @JvmField
        val ARG_POST = "post"

        @JvmField
        val ARG_HASH = "hash"

        @JvmField
        val ARG_FROM_SEARCH = "fromSearch"

        @JvmField
        val ARG_FROM_NOTIFICATIONS = "fromNotifications"

        @JvmField
        val ARG_TRANSITION_NAME = "transitionName"
    }

    /**
     * The post from the arguments; kept to reload it when the pet is switched and to size the
     * media before any data arrives.
     */
    private var mPost: Post? = null
    private var fromNotifications: Boolean = false
    private var fromSearch: Boolean = false
    private var transitionName: String? = null
    /**
     * Non-null only for deep-link entry, which changes what doBack does.
     */
    private var deepLinkHash: String? = null
    lateinit var userProfileViewModel: UserProfileViewModel
    /**
     * Both listeners must be assigned before any of the follow-state setters run, or the lateinit
     * read throws.
     */
    lateinit var unfollowListener: (View) -> Unit
    lateinit var followListener: (View) -> Unit
    var player : SimpleExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition waits here until startPostponedEnterTransition is called in
        // onViewCreated.
        postponeEnterTransition()
        sharedElementEnterTransition = TransitionInflater.from(requireContext()).inflateTransition(android.R.transition.move)
        sharedElementReturnTransition = TransitionInflater.from(requireContext()).inflateTransition(android.R.transition.move)
        viewModel = ViewModelProviders.of(this).get(PostDetailViewModel::class.java)
        activity?.let {
            userProfileViewModel = ViewModelProviders.of(it).get(UserProfileViewModel::class.java)
            mainViewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
        }
        arguments?.let {
            fromSearch = it.getBoolean(ARG_FROM_SEARCH, false)
            fromNotifications = it.getBoolean(ARG_FROM_NOTIFICATIONS, false)
            // The inner it shadows the bundle; when both a post and a hash are given, loadPost
            // runs for the post first and then again for the hash below.
            val post: Post? = it.getParcelable(ARG_POST)
            post?.let {
                mPost = it
                viewModel.loadPost(it, fromSearch)
            }
            transitionName = it.getString(ARG_TRANSITION_NAME, null)
            deepLinkHash = it.getString(ARG_HASH, null)

        }
        deepLinkHash?.let {

            viewModel.loadPost(it)
        }

    }

    private fun reloadPost() {
        mPost?.let {
            viewModel.loadPost(it, fromSearch)
        }
    }

    override fun doBack() {
        // A deep-linked post either closes the activity or goes back to the feed
        deepLinkHash?.let {
            // Only an explicit true finishes the activity; false or a null value pops back to the
            // feed destination and keeps it on the stack.
            if ( mainViewModel.finishOnBackPressed.value == true) {
                activity?.finish()
            }
            else {
                NavigatorUtils.currentController?.popBackStack(R.id.feed_dest, false)
            }
        } ?: run {
            super.doBack()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_post_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The not-found branch in observe() turns this progress state off again.
        showProgress(true)

        requireView().findViewById<Toolbar>(R.id.toolbar_back).findViewById<TextView>(R.id.toolbar_title).text = resources.getString(R.string.title_details)

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar_back))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A null transitionName leaves the image without a shared-element name.
        ViewCompat.setTransitionName(requireView().findViewById<ImageView>(R.id.img_post), transitionName)


        context?.let {
            val commentsIcon = AppCompatResources.getDrawable(it, R.drawable.ic_comment)
            requireView().findViewById<ImageView>(R.id.ic_comments)?.setImageDrawable(commentsIcon)
        }
        requireView().findViewById<View>(R.id.progress_container)?.alpha = 1f

        // Started as soon as the views are set up, not after the post data or image has loaded.
        startPostponedEnterTransition()


        observe()

        activity?.hideKeyboard()

        // Reserves the media height from the known aspect ratio so the layout does not jump once
        // content appears.
        mPost?.let {

            val maxHeight = it.imageHeight
            val maxWidth = it.imageWidth
            // Both sides must be positive; a zero width would otherwise divide by zero.
            if (maxWidth > 0 && maxHeight > 0) {

                val metrics = DisplayMetrics()
                activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
                // Scales the screen width by the image ratio, for example 1080 * 600 / 800 = 810
                // pixels; the division truncates any remainder.
                val height = metrics.widthPixels * maxHeight / maxWidth
                requireView().findViewById<ImageView>(R.id.img_post).layoutParams.height = height
                // The image and the video view get the same height, so either one fills the same
                // space.
                requireView().findViewById<PlayerView>(R.id.video_post).layoutParams.height = height

            }
        }
    }

    fun observe(){

        // When another screen reports a pet switch, the post is reloaded for the new pet and the
        // flag is reset so a later re-observe does not reload again.
        mainViewModel.switchedPet.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if (t == true) {
                    reloadPost()
                    mainViewModel.switchedPet.postValue(false)
                }
            }
        })

        viewModel.postLiveData.observe(viewLifecycleOwner, PostDetailFragmentObserver<Post?>(this))
        viewModel.postNotFound.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                // A null value changes nothing; true hides the post and shows the message, and
                // false restores the post container.
                t?.let {
                    if (it) {
                        showProgress(false)
                        requireView().findViewById<ScrollView>(R.id.post_container).invisible()
                        requireView().findViewById<TextView>(R.id.post_not_found).visible()
                    } else {
                        requireView().findViewById<TextView>(R.id.post_not_found).invisible()
                        requireView().findViewById<ScrollView>(R.id.post_container).visible()
                    }
                }
            }
        })

    }


    /**
     * Unlike the pending and not-following states, this does not make the action button visible
     * itself.
     */
    internal fun setFollowAccepted() {
        context?.let {
            requireView().findViewById<ImageView>(R.id.img_button)?.setImageDrawable(it.getDrawable(R.drawable.ic_accentmark_circle))
            requireView().findViewById<LinearLayout>(R.id.action_button)?.setOnClickListener(unfollowListener)
            requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener(unfollowListener)
            requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(ContextCompat.getColor(it, R.color.primary))
            requireView().findViewById<TextView>(R.id.txt_action)?.setText(getString(R.string.following))
        }
    }

    internal fun setFollowPending() {
        // A pending request uses the unfollow listener, so tapping it goes through the same path
        // as unfollowing.
        context?.let {
            requireView().findViewById<ImageView>(R.id.img_button)?.setImageDrawable(it.getDrawable(R.drawable.ic_setings_requested_invited))
            requireView().findViewById<LinearLayout>(R.id.action_button)?.setOnClickListener(unfollowListener)
            requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener(unfollowListener)
            requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(ContextCompat.getColor(it, android.R.color.darker_gray))
            requireView().findViewById<TextView>(R.id.txt_action)?.setText(getString(R.string.following_requested))

            requireView().findViewById<LinearLayout>(R.id.action_button)?.visible()

        }
    }

    internal fun setNotFollowing() {
        context?.let {
            requireView().findViewById<ImageView>(R.id.img_button)?.setImageDrawable(it.getDrawable(R.drawable.ic_add))
            requireView().findViewById<LinearLayout>(R.id.action_button)?.setOnClickListener(followListener)
            requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener(followListener)
            requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(ContextCompat.getColor(it, R.color.primary))
            requireView().findViewById<TextView>(R.id.txt_action)?.setText(getString(R.string.follow))

            requireView().findViewById<LinearLayout>(R.id.action_button)?.visible()

        }
    }

    internal fun updateLickData(post: Post) {

        // Captures the post so a tap on the count opens the lickers list for that post's owner,
        // pet and id.
        class LicksCountListener(private val post: Post) : (View) -> Unit {
            override fun invoke(it: View) {
                NavigatorUtils.navigateToLickers(this@PostDetailFragment.context as? AppCompatActivity,
                                                 post.posterPetOwnerId, post.posterPetId, post.id)
            }
        }

        val lickClickListener: (View) -> Unit = LickClickListener(this, post)
        val unlickClickListener: (View) -> Unit = UnlickClickListener(this, post)
        val licksCountClickListener: (View) -> Unit = LicksCountListener(post)


        // Zero hides the count, one uses the singular string, and any larger value is formatted by
        // NumberFormatter inside the plural string.
        if (post.licksCount == 0L) {
            requireView().findViewById<TextView>(R.id.txt_likes_count)?.gone()
        } else if (post.licksCount == 1L) {
            requireView().findViewById<TextView>(R.id.txt_likes_count)?.visible()
            requireView().findViewById<TextView>(R.id.txt_likes_count)?.text = context?.getString(R.string.one_lick)

        } else {
            requireView().findViewById<TextView>(R.id.txt_likes_count)?.visible()
            requireView().findViewById<TextView>(R.id.txt_likes_count)?.text = context?.getString(R.string.licks,
                                                                                                  NumberFormatter.formatCount(
                                                                                                          post.licksCount))
        }

        // The icon and its click action flip together, so a liked post offers unlick and an
        // unliked post offers lick.
        if (post.liked) {
            requireView().findViewById<ImageView>(R.id.img_lick)?.setImageResource(R.drawable.ic_lick_selected)
            requireView().findViewById<ImageView>(R.id.img_lick)?.setOnClickListener(unlickClickListener)
        } else {
            requireView().findViewById<ImageView>(R.id.img_lick)?.setImageResource(R.drawable.ic_lick)
            requireView().findViewById<ImageView>(R.id.img_lick)?.setOnClickListener(lickClickListener)
        }

        // The count only becomes clickable when there is at least one lick to list.
        if (post.licksCount > 0) {
            requireView().findViewById<TextView>(R.id.txt_likes_count)?.setOnClickListener(licksCountClickListener)

        }
    }

    override fun onSelected() {
        // Re-posting the same value makes the post observer run again without a new load.
        viewModel.postLiveData.postValue(viewModel.postLiveData.value)
    }


    override fun onPause() {
        player?.playWhenReady = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Playback resumes only when the fragment is marked visible to the user.
        player?.playWhenReady = userVisibleHint
    }

    override fun onDestroy() {
        super.onDestroy()
        // Released in onDestroy, after onPause has already stopped playback.
        player?.release()
    }

    override fun onPostOptionsMenuClick(view: View, post: Post) {

        val popup = PopupMenu(activity as AppCompatActivity, view)
        val inflater = popup.menuInflater

        val currentPet = UserUtils.getCurrentPet(activity as AppCompatActivity)
        val currentUserId: Int? = currentPet?.ownerId
        val postUserId: Int? = post.posterPetOwnerId

        // The own-post menu is shown only when the current pet's owner id is known and equals the
        // poster's owner id; in every other case the general menu is used.
        if (currentUserId != null && postUserId == currentUserId) {
            inflater.inflate(R.menu.own_post_options, popup.menu)
        } else {
            inflater.inflate(R.menu.post_options, popup.menu)
        }

        popup.setOnMenuItemClickListener(PostOptionsMenuClickListener(this, post))

        popup.show()
    }

    /**
     * The same "post_details" name is passed to analytics in deletePost.
     */
    override fun getContentName() = "post_details"

    /**
     * The mute button is flashed only for posts with audio, and then the volume is applied in
     * every case.
     */
    internal fun setupMute(post: Post?) {
        if (post?.audio == true) {
            showMute()
        }

        setMuted(post)
    }

    internal fun setMuted(post: Post?) {
        // A null post or a post without audio always gets volume 0; otherwise the value returned
        // by UserUtils.isMuted sets both the volume and the button icon.
        if (post?.audio == true) {
            if (requireView().findViewById<ImageButton>(R.id.btn_mute) != null) {
                context?.let {
                    if (UserUtils.isMuted(it)) {
                        player?.volume = 0f
                        Glide.with(it).load(R.drawable.ic_sound_mute).into(requireView().findViewById<ImageButton>(R.id.btn_mute))
                    } else {
                        player?.volume = 1f
                        Glide.with(it).load(R.drawable.ic_sound).into(requireView().findViewById<ImageButton>(R.id.btn_mute))
                    }
                }
            }
        } else {
            player?.volume = 0f
        }
    }

    internal fun showMute() {
        // Resets the button to fully opaque, then fades it to 0 after the mute_visible_duration
        // delay over the platform short animation time; missing resources fall back to 0 for both.
        // Clearing the listener drops any listener left on this view's animator.
        requireView().findViewById<ImageButton>(R.id.btn_mute)?.let {
            it.alpha = 1F
            it.visible()
            val duration = it.context?.resources?.getInteger(R.integer.mute_visible_duration)
            val animationDuration = it.context?.resources?.getInteger(android.R.integer.config_shortAnimTime)
            it.animate().alpha(0F).setStartDelay(duration?.toLong() ?: 0).setDuration(animationDuration?.toLong() ?: 0).setListener(null)
        }

    }

    /**
     * Only opens a confirmation dialog; the delete itself runs in DeletePostLambda when the
     * positive button is pressed. It returns true so the menu click counts as handled.
     */
    internal fun deletePost(post: Post): Boolean {
        val activity = (activity as AppCompatActivity)
        AnalyticsUtils.trackCustomEventToDeletePost("post_details")
        CustomDialogFragment.Builder(activity).setTitle(R.string.title_delete_post_from_feed).setPositiveButton(
                R.string.delete, DeletePostLambda(activity, this, post)).setNegativeButton(
                R.string.cancel, DeletePostDialogCancel).create().show(fragmentManager, "delete post dialog")
        return true
    }

    internal fun editPost(post: Post): Boolean {
        // Returns true for the same reason as deletePost; the cast expects the context to be an
        // AppCompatActivity.
        NavigatorUtils.navigateToEditPost(context as AppCompatActivity, post)
        return true
    }


}
