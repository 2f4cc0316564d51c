/*
 * Shows one pet show post on a detail screen. The screen uses a shared-element move transition, a
 * follow button whose look and click target are switched by three setters, and a video player
 * whose volume follows the stored mute setting. onCreate reads the arguments and either asks
 * postDetailViewModel to fetch the post or pushes the passed copy straight into postLiveData.
 * onViewCreated sets up the toolbar, resumes the postponed transition and calls observe, which
 * hands post updates to PostDetailObserver and swaps the content for a not-found message.
 * Activity-scoped view models carry the pet-switch flag and the deep-link back rule, and the
 * player follows the fragment's pause, resume and destroy.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.transition.TransitionInflater
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.SimpleExoPlayer
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.adapter.interfaces.PostOptionsListener
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel
import com.dradavia.zoopix.android.view.viewmodel.PetShowFeedViewModel
import com.dradavia.zoopix.android.view.viewmodel.PostDetailViewModel

class PetShowPostDetailFragment : ZoopixFragment(), PostOptionsListener {
    lateinit var postDetailViewModel: PostDetailViewModel
    lateinit var viewModel: PetShowFeedViewModel
    /**
     * These listeners are lateinit and are read by the three follow setters, so they must be
     * assigned before any setter runs, or access throws UninitializedPropertyAccessException.
     */
    lateinit var followListener: ((View) -> Unit)
    lateinit var unfollowListener: ((View) -> Unit)
    /**
     * Assigned only in onCreate when an activity is attached; observe and doBack both read it.
     */
    private lateinit var mainViewModel: MainViewModel
    /**
     * Set from ARG_FROM_DEEP_LINK and decides which back path doBack takes.
     */
    private var fromDeepLink = false

    //region Post Details

    @JvmField
    var mPost: Post? = null

    //endregion

    var player: SimpleExoPlayer? = null
    /**
     * Read from the literal "transitionName" argument key and applied to img_post in
     * onViewCreated; a missing key leaves it null.
     */
    private var transitionName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds the enter transition until startPostponedEnterTransition in onViewCreated, after
        // the shared image has its transition name.
        postponeEnterTransition()
        sharedElementEnterTransition = TransitionInflater.from(context)
                .inflateTransition(android.R.transition.move)
        sharedElementReturnTransition = TransitionInflater.from(context)
                .inflateTransition(android.R.transition.move)
        // Scoped to this fragment, so each detail screen gets its own; the next two are scoped to
        // the activity and shared with other screens.
        postDetailViewModel = ViewModelProviders.of(this).get(PostDetailViewModel::class.java)

        activity?.also {
            viewModel = ViewModelProviders.of(it).get(PetShowFeedViewModel::class.java)
            mainViewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
        }

        arguments?.also { bundle ->
            val post = bundle.getParcelable<Post>(ARG_POST)
            if (post != null) {
                val shouldLoadPost = bundle.getBoolean(ARG_SHOULD_LOAD_POST, false)
                mPost = post
                // true fetches a fresh copy by post.id; false shows the passed copy as is.
                // postValue keeps the value in the LiveData, so the observer added later in
                // onViewCreated still receives it.
                if (shouldLoadPost) {
                    postDetailViewModel.loadPetShowPost(post.id)
                } else {
                    postDetailViewModel.postLiveData.postValue(post)
                }
            }
            transitionName = bundle.getString("transitionName")
            fromDeepLink = bundle.getBoolean(ARG_FROM_DEEP_LINK)
        }
    }

    /**
     * Prefers petShowPostId when it is positive, e.g. petShowPostId 0 with id 42 loads 42; does
     * nothing when mPost is null.
     */
    private fun reloadPost() {
        mPost?.also {
            when {
                it.petShowPostId > 0 -> postDetailViewModel.loadPetShowPost(it.petShowPostId)
                else -> postDetailViewModel.loadPetShowPost(it.id)
            }
        }
    }

    /**
     * For a deep link, finishes the activity only when finishOnBackPressed is exactly true; false
     * or null pops the stack back to feed_dest, keeping feed_dest itself.
     */
    override fun doBack() {
        if (fromDeepLink) {
            when {
                mainViewModel.finishOnBackPressed.value == true -> activity?.finish()
                else -> NavigatorUtils.currentController?.popBackStack(R.id.feed_dest, false)
            }
        } else {
            super.doBack()
        }

    }

    override fun getContentName() = "petshow_post_details"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class result is discarded; this layout is always the one returned.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_petshow_post_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar_back)
        toolbar.findViewById<TextView>(R.id.toolbar_title).text = resources.getString(R.string.title_details)

        (activity as? AppCompatActivity)?.setSupportActionBar(requireView().findViewById<Toolbar>(R.id.toolbar_back))
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // This name must match the one the opening screen gave its shared element, or the move
        // transition has nothing to pair with.
        ViewCompat.setTransitionName(requireView().findViewById(R.id.img_post), transitionName)
        showProgress(true)
        // The progress overlay is forced fully opaque until the not-found observer or the post
        // observer changes it.
        requireView().findViewById<View>(R.id.progress_container)?.alpha = 1F
        startPostponedEnterTransition()
        observe()
        activity?.hideKeyboard()
    }

    /**
     * Observers are tied to viewLifecycleOwner, so they are dropped when the view is destroyed and
     * added again on the next onViewCreated.
     */
    fun observe() {
        mainViewModel.switchedPet.observe(viewLifecycleOwner, Observer { switchedPet ->
            if (switchedPet == true) {
                reloadPost()
                // Resetting the flag stops the same pet switch from reloading the post again on a
                // later delivery.
                mainViewModel.switchedPet.postValue(false)
            }
        })

        postDetailViewModel.postLiveData.observe(viewLifecycleOwner, PostDetailObserver(this))

        postDetailViewModel.postNotFound.observe(viewLifecycleOwner, Observer { notFound ->
            notFound?.also {
                // null is ignored. true hides the progress and the post and shows the message.
                // false swaps them back but leaves the progress as it is.
                when (notFound) {
                    true -> {
                        showProgress(false)
                        requireView().findViewById<ScrollView>(R.id.post_container)?.invisible()
                        requireView().findViewById<TextView>(R.id.post_not_found)?.visible()
                    }
                    else -> {
                        requireView().findViewById<TextView>(R.id.post_not_found)?.invisible()
                        requireView().findViewById<ScrollView>(R.id.post_container)?.visible()
                    }
                }
            }
        })
    }

    /**
     * Shows the accepted mark and routes taps to unfollowListener; unlike the other two setters it
     * does not make action_button visible.
     */
    internal fun setFollowAccepted() {
        // A follow answer can arrive after the entry's view is gone.
        if (view == null) return
        context?.also { context ->
            requireView().findViewById<ImageView>(R.id.img_button)?.setImageDrawable(context.getDrawable(R.drawable.ic_accentmark_circle))
            requireView().findViewById<LinearLayout>(R.id.action_button)?.setOnClickListener(unfollowListener)
            requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener(unfollowListener)
            requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(ContextCompat.getColor(context, R.color.primary))
            requireView().findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.following)
        }
    }

    /**
     * A pending request also routes taps to unfollowListener, with gray text marking it as
     * requested.
     */
    internal fun setFollowPending() {
        if (view == null) return
        context?.also { context ->
            requireView().findViewById<ImageView>(R.id.img_button)?.setImageDrawable(context.getDrawable(R.drawable.ic_setings_requested_invited))
            requireView().findViewById<LinearLayout>(R.id.action_button)?.setOnClickListener(unfollowListener)
            requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener(unfollowListener)
            requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray))
            requireView().findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.following_requested)
            requireView().findViewById<LinearLayout>(R.id.action_button)?.visible()
        }
    }

    /**
     * The only state that routes taps to followListener.
     */
    internal fun setNotFollowing() {
        if (view == null) return
        context?.also { context ->
            requireView().findViewById<ImageView>(R.id.img_button)?.setImageDrawable(context.getDrawable(R.drawable.ic_add))
            requireView().findViewById<LinearLayout>(R.id.action_button)?.setOnClickListener(followListener)
            requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener(followListener)
            requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(ContextCompat.getColor(context, R.color.primary))
            requireView().findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.follow)
            requireView().findViewById<LinearLayout>(R.id.action_button)?.visible()
        }
    }

    /**
     * Briefly shows the mute button only for posts with audio, but always applies the volume.
     */
    internal fun setupMute(post: Post?) {
        if (post?.audio == true) {
            showMute()
        }
        setMuted(post)
    }

    /**
     * Posts without audio are always silenced. With audio, volume and icon both follow
     * UserUtils.isMuted: 0f and the mute icon, or 1f and the sound icon. A null context changes
     * nothing.
     */
    internal fun setMuted(post: Post?) {
        if (post?.audio == true) {
            context?.let {
                if (requireView().findViewById<ImageButton>(R.id.btn_mute) != null) {
                    if (UserUtils.isMuted(it)) {
                        player?.volume = 0f
                        Glide.with(it).load(R.drawable.ic_sound_mute).into(requireView().findViewById(R.id.btn_mute))
                    } else {
                        player?.volume = 1f
                        Glide.with(it).load(R.drawable.ic_sound).into(requireView().findViewById(R.id.btn_mute))
                    }
                }
            }

        } else {
            player?.volume = 0f
        }
    }

    /**
     * Resets the button to opaque and shows it, then fades it to alpha 0 after
     * mute_visible_duration over the short animation time. Both calls act on the view's single
     * ViewPropertyAnimator, so delay and duration combine; a null context gives 0 for both.
     */
    internal fun showMute() {
        if (requireView().findViewById<ImageButton>(R.id.btn_mute) != null) {
            requireView().findViewById<ImageButton>(R.id.btn_mute).alpha = 1.0f
            requireView().findViewById<ImageButton>(R.id.btn_mute).visible()
            val delay = context?.resources?.getInteger(R.integer.mute_visible_duration)
            val duration = context?.resources?.getInteger(android.R.integer.config_shortAnimTime)
            requireView().findViewById<ImageButton>(R.id.btn_mute).animate().alpha(0f).startDelay = delay?.toLong() ?: 0
            requireView().findViewById<ImageButton>(R.id.btn_mute).animate().setDuration(duration?.toLong() ?: 0)
                    .setListener(null)
        }
    }

    override fun onPostOptionsMenuClick(view: View, post: Post) {
        val activity: AppCompatActivity = activity as AppCompatActivity
        val menu = PopupMenu(activity, view);
        val menuInflater = menu.menuInflater
        val pet = UserUtils.getCurrentPet(activity)
        val ownerId = pet?.ownerId
        val posterPetOwnerId = post.posterPetOwnerId
        // The own-post menu is used only when the current pet has an ownerId equal to
        // posterPetOwnerId; no current pet, or a different owner, gets the generic menu.
        if (ownerId == null || posterPetOwnerId != ownerId) {
            menuInflater.inflate(R.menu.post_options, menu.menu)
        } else {
            menuInflater.inflate(R.menu.own_petshow_post_options, menu.menu)
        }
        menu.setOnMenuItemClickListener(PetShowPostOptionsMenuClickListener(this, post))
        menu.show()
    }

    /**
     * Logs the event and asks for confirmation; the removal itself runs in DeletePostLambda when
     * the user confirms.
     */
    internal fun deletePost(post: Post): Boolean {
        (activity as? AppCompatActivity)?.also { activity ->
            AnalyticsUtils.trackCustomEventToDeletePost("petshow_post_details")
            CustomDialogFragment.Builder(activity)
                    .setTitle(R.string.title_delete_post_from_petshow)
                    .setPositiveButton(R.string.delete, DeletePostLambda(activity, this, post))
                    .setNegativeButton(R.string.cancel)
                    .create()
                    .show(fragmentManager, "dialog delete post")
        }
        // Returns true even when the activity is not an AppCompatActivity and no dialog was shown.
        return true
    }

    override fun onPause() {
        // Playback stops before the base class pauses.
        player?.playWhenReady = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Playback resumes only if the fragment's userVisibleHint is true.
        player?.playWhenReady = userVisibleHint
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released in onDestroy, not onDestroyView, so it outlives a view that is
        // destroyed and created again.
        player?.release()
    }

    companion object {
        /**
         * Argument keys read in onCreate; the transition name uses its own literal key instead of
         * a constant here.
         */
        const val ARG_POST = "post"
        const val ARG_SHOULD_LOAD_POST = "shouldLoadPost"
        const val ARG_FROM_DEEP_LINK = "fromDeepLink"
        const val TAG = "PetShowPostDetailFragment"
    }
}
