/*
 * Shows one pet show history post in detail and animates its image in as a shared element. The
 * post arrives in the fragment arguments and is either published straight into the fragment-scoped
 * PostDetailViewModel or fetched again by id. Once the view exists, observe() attaches
 * PetShowHistoryPostObserver to that LiveData and toggles the not-found message. The follow button
 * is switched between three states that reuse the followListener and unfollowListener lambdas.
 * Playback of the ExoPlayer is paused, resumed and released with the fragment lifecycle, and its
 * volume follows the post's audio flag and the user's mute setting.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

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
import com.dradavia.zoopix.android.view.viewmodel.PetShowHistoryViewModel
import com.dradavia.zoopix.android.view.viewmodel.PostDetailViewModel

class PetShowHistoryPostDetailFragment : ZoopixFragment(), PostOptionsListener {
    lateinit var viewModel: PetShowHistoryViewModel
    private lateinit var postDetailViewModel: PostDetailViewModel
    private lateinit var mainViewModel: MainViewModel

    /**
     * Both are lateinit and assigned from outside, so they must be set before any setFollow or
     * setNotFollowing call, otherwise reading them throws UninitializedPropertyAccessException.
     */
    lateinit var followListener: (View) -> Unit
    lateinit var unfollowListener: (View) -> Unit

    var mPost: Post? = null

    private var transitionName: String? = null
    internal var player: SimpleExoPlayer? = null

    private var fromDeepLink = false

    override fun getContentName() = "petshow_history_post_details"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition waits until onViewCreated has given the image its transition name,
        // then resumes through startPostponedEnterTransition.
        postponeEnterTransition()
        sharedElementEnterTransition = TransitionInflater.from(context)
            .inflateTransition(android.R.transition.move)
        sharedElementReturnTransition = TransitionInflater.from(context)
            .inflateTransition(android.R.transition.move)

        activity?.let {
            // viewModel and mainViewModel are scoped to the activity and so shared with other
            // fragments there, while postDetailViewModel is scoped to this fragment and holds only
            // this screen's post.
            viewModel = ViewModelProviders.of(it).get(PetShowHistoryViewModel::class.java)
            postDetailViewModel = ViewModelProviders.of(this).get(PostDetailViewModel::class.java)
            mainViewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
        }

        arguments?.also {
            val init = it.getParcelable<Post>(ARG_POST)
            if (init != null) {
                // The key is a literal, not one of the companion constants; when true a fresh copy
                // is fetched by id, otherwise the parcelled post is published as is. postValue is
                // delivered later on the main thread, and the observer attached in onViewCreated
                // still receives the latest value.
                val shouldLoadPost = it.getBoolean("shouldLoadPost", false)
                mPost = init
                if (shouldLoadPost) {
                    postDetailViewModel.loadPetShowPost(init.id)
                } else {
                    postDetailViewModel.postLiveData.postValue(init)
                }
            }
            transitionName = it.getString(ARG_TRANSITION_NAME)
            fromDeepLink = it.getBoolean(ARG_FROM_DEEP_LINK)
        }
    }

    private fun reloadPost() {
        // petShowPostId is preferred whenever it is positive, so a post with petShowPostId 0 and
        // id 42 reloads id 42; onCreate always loads by id.
        mPost?.also {
            if (it.petShowPostId > 0) {
                postDetailViewModel.loadPetShowPost(it.petShowPostId)
            } else {
                postDetailViewModel.loadPetShowPost(it.id)
            }
        }
    }

    override fun doBack() {
        // On a deep-link launch, back either finishes the whole activity when mainViewModel's
        // finish flag is true, or pops to feed_dest while keeping feed_dest itself on the stack.
        if (fromDeepLink) {
            if (mainViewModel.getFinishOnBackPressed().value == true) {
                activity?.finish()
            } else {
                NavigatorUtils.getCurrentController()?.popBackStack(R.id.feed_dest, false)
            }
        } else {
            super.doBack()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_petshow_history_post_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val appBarTitle = requireView().findViewById<Toolbar>(R.id.toolbar_back)
            .findViewById<TextView>(R.id.toolbar_title)
        appBarTitle.text = resources.getString(R.string.title_details)

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar_back))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // This name has to equal the one given to the source image, or the shared-element move has
        // no target; a missing argument leaves it null.
        ViewCompat.setTransitionName(requireView().findViewById<ImageView>(R.id.img_post), transitionName)
        // The progress stays up until a post arrives; the postNotFound branch below hides it when
        // no post exists.
        showProgress(true)
        requireView().findViewById<View>(R.id.progress_container)?.also {
            it.alpha = 1f
        }

        startPostponedEnterTransition()

        observe()

        activity?.also { it.hideKeyboard() }
    }

    fun observe() {
        // After a pet switch the post is reloaded once and the flag is reset to false so later
        // emissions do not reload again.
        mainViewModel.getSwitchedPet().observe(viewLifecycleOwner, Observer<Boolean> {
            if (it == true) {
                reloadPost()
                mainViewModel.getSwitchedPet().postValue(false)
            }
        })

        postDetailViewModel.postLiveData.observe(viewLifecycleOwner, PetShowHistoryPostObserver(this))

        // Null values are ignored; true swaps the scroll container for the not-found text and
        // false swaps it back.
        postDetailViewModel.postNotFound.observe(viewLifecycleOwner, Observer<Boolean> {
            it?.also {
                if (it) {
                    showProgress(false)
                    requireView().findViewById<ScrollView>(R.id.post_container).invisible()
                    requireView().findViewById<TextView>(R.id.post_not_found).visible()
                } else {
                    requireView().findViewById<TextView>(R.id.post_not_found).invisible()
                    requireView().findViewById<ScrollView>(R.id.post_container).visible()
                }
            }
        })
    }

    /**
     * Each change runs only while a context is attached; both the button and its label are rebound
     * to unfollowListener, so the next tap goes through the unfollow path.
     */
    internal fun setFollowAccepted() {
        context?.also {
            requireView().findViewById<ImageView>(R.id.img_button)?.also { iv ->
                iv.setImageDrawable(it.getDrawable(R.drawable.ic_accentmark_circle))
            }
            requireView().findViewById<LinearLayout>(R.id.action_button)?.also { ll ->
                ll.setOnClickListener(unfollowListener)
            }
            requireView().findViewById<TextView>(R.id.txt_action)?.also { tv ->
                tv.setOnClickListener(unfollowListener)
            }
            requireView().findViewById<TextView>(R.id.txt_action)?.also { tv ->
                tv.setTextColor(ContextCompat.getColor(it, R.color.primary))
            }
            requireView().findViewById<TextView>(R.id.txt_action)?.also { tv ->
                tv.text = getString(R.string.following)
            }
        }
    }

    /**
     * The requested state shows a gray label and is wired to unfollowListener, the same as the
     * accepted state, and makes the button visible.
     */
    internal fun setFollowPending() {
        context?.also {
            requireView().findViewById<ImageView>(R.id.img_button)?.also { iv ->
                iv.setImageDrawable(it.getDrawable(R.drawable.ic_setings_requested_invited))
            }
            requireView().findViewById<LinearLayout>(R.id.action_button)?.also { ll ->
                ll.setOnClickListener(unfollowListener)
            }
            requireView().findViewById<TextView>(R.id.txt_action)?.also { tv ->
                tv.setOnClickListener(unfollowListener)
                tv.setTextColor(ContextCompat.getColor(it, android.R.color.darker_gray))
            }
            requireView().findViewById<TextView>(R.id.txt_action)?.also { tv ->
                tv.text = getString(R.string.following_requested)
            }
            requireView().findViewById<LinearLayout>(R.id.action_button)?.visible()
        }
    }

    /**
     * The not-following state is the only one wired to followListener.
     */
    internal fun setNotFollowing() {
        context?.also {
            requireView().findViewById<ImageView>(R.id.img_button)?.also { iv ->
                iv.setImageDrawable(it.getDrawable(R.drawable.ic_add))
            }
            requireView().findViewById<LinearLayout>(R.id.action_button)?.also { ll ->
                ll.setOnClickListener(followListener)
            }
            requireView().findViewById<TextView>(R.id.txt_action)?.also { tv ->
                tv.setOnClickListener(followListener)
                tv.setTextColor(ContextCompat.getColor(it, R.color.primary))
            }
            requireView().findViewById<TextView>(R.id.txt_action)?.also { tv ->
                tv.text = getString(R.string.follow)
            }
            requireView().findViewById<LinearLayout>(R.id.action_button)?.visible()
        }
    }

    override fun onPostOptionsMenuClick(view: View, post: Post) {
        val activity = activity as AppCompatActivity
        val popup = PopupMenu(activity, view)
        val inflater = popup.menuInflater
        val currentPet = UserUtils.getCurrentPet(activity)
        val myOwnerId = currentPet?.ownerId
        val ownerId = post.posterPetOwnerId
        // The own-post menu is used only when the current pet has an owner id equal to the
        // poster's; with no current pet, for example, the general post_options menu is shown.
        if (myOwnerId == null || ownerId != myOwnerId) {
            inflater.inflate(R.menu.post_options, popup.menu)
        } else {
            inflater.inflate(R.menu.own_petshow_post_options, popup.menu)
        }
        // Item clicks are handled elsewhere with the post, which lets deletePost be reached.
        popup.setOnMenuItemClickListener(PostOptionsMenuItemClickListener(this, post))
        popup.show()
    }

    internal fun setupMute(post: Post?) {
        post?.also {
            // The mute button is only flashed for posts with audio; setMuted then applies the
            // volume in every case.
            if (it.audio) {
                showMute()
            }
        }
        setMuted(post)
    }

    internal fun setMuted(post: Post?) {
        // Null or silent posts always play at volume 0, whatever the user's mute setting.
        if (post == null || !post.audio) {
            player?.volume = 0f
        } else {
            context?.also {
                requireView().findViewById<ImageButton>(R.id.btn_mute)?.also { ib ->
                    if (UserUtils.isMuted(it)) {
                        player?.volume = 0f
                        Glide.with(it).load(R.drawable.ic_sound_mute).into(ib)
                    } else {
                        player?.volume = 1f
                        Glide.with(it).load(R.drawable.ic_sound).into(ib)
                    }
                }
            }
        }
    }

    internal fun showMute() {
        requireView().findViewById<ImageButton>(R.id.btn_mute)?.also { ib ->
            ib.alpha = 1f
            ib.visible()
            val shortAnimationDuration = context?.resources?.getInteger(R.integer.mute_visible_duration)
            val longAnimationDuration: Int? = context?.resources?.getInteger(android.R.integer.config_shortAnimTime)

            // The fade starts after the mute_visible_duration delay and lasts
            // config_shortAnimTime; with no context both become 0 and the button disappears at
            // once. setListener(null) clears any listener left from earlier animations.
            requireView().findViewById<ImageButton>(R.id.btn_mute).animate()
                .alpha(0f)
                .setStartDelay(shortAnimationDuration?.toLong() ?: 0L)
                .setDuration(longAnimationDuration?.toLong() ?: 0L)
                .setListener(null)
        }
    }

    internal fun deletePost(post: Post): Boolean {
        val activity = activity as AppCompatActivity
        // The event is tracked when the dialog opens, before the user confirms; the deletion
        // itself runs in DeletePostCallback on the positive button.
        AnalyticsUtils.trackCustomEventToDeletePost(contentName)
        CustomDialogFragment.Builder(activity)
            .setTitle(activity.getString(R.string.title_delete_post_from_petshow))
            .setPositiveButton(
                R.string.delete,
                DeletePostCallback(activity, this, post)
            )
            .setNegativeButton(R.string.cancel)
            .create()
            .show(fragmentManager, "dialog delete post")

        // Returning true reports the menu item as handled.
        return true
    }

    override fun onPause() {
        // Playback stops before the superclass pause runs.
        player?.playWhenReady = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Playback resumes only when userVisibleHint is true.
        player?.playWhenReady = userVisibleHint
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released here in onDestroy, not in onDestroyView.
        player?.release()
    }

    companion object {
        /**
         * Argument keys read in onCreate.
         */
        const val ARG_POST = "post"
        const val ARG_TRANSITION_NAME = "transitionName"
        const val ARG_FROM_DEEP_LINK = "fromDeepLink"
        const val TAG = "PetShowHistoryPostDetailFragment"
    }
}
