/*
 * Abstract base for screens that show a scrollable list of posts with pull-to-refresh and a
 * per-post options popup. Concrete fragments supply the adapter and implement
 * invalidateDataSource, which is the one reload path. Swipe-to-refresh, a pet switch in the
 * activity, blocking a user and a successful delete all end in that call. onCreate must run before
 * onViewCreated: it fetches the activity-scoped MainViewModel and the start position that
 * onViewCreated and observe then use. Video playback in the adapter follows the fragment's
 * visibility hint and is paused in onPause.
 */
package com.dradavia.zoopix.android.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.MyPostsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ModerationUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.adapter.PostListAdapter
import com.dradavia.zoopix.android.view.adapter.interfaces.PostOptionsListener
import com.dradavia.zoopix.android.view.adapter.interfaces.ShareOptionsListener
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel

import im.ene.toro.widget.Container

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

abstract class PostListFragment : ZoopixFragment(),
    PostOptionsListener, ShareOptionsListener {

    /**
     * Set by concrete fragments; it is attached to the container only once, in onViewCreated, so
     * it must be assigned before then. While it is null, the pause and visibility calls below do
     * nothing.
     */
    protected var listViewAdapter: PostListAdapter? = null
    private lateinit var listViewManager: RecyclerView.LayoutManager
    private lateinit var mainViewModel: MainViewModel
    /**
     * Index the list scrolls to when its view is built; it comes from the ARG_POSITION argument.
     */
    protected var position: Int = 0

    /**
     * Invalidates the data being used to fill the posts list.
     */
    abstract fun invalidateDataSource()

    /**
     * Open so subclasses can add observers. The observer is tied to viewLifecycleOwner, so it is
     * removed with the view and must be registered after the view exists.
     */
    protected open fun observe() {
        // When the user selects a certain pet on the main activity, we have to invalidate the data
        // to refresh it with that new pet information
        mainViewModel.switchedPet.observe(viewLifecycleOwner, Observer {
            // A null or false value means no switch happened and is ignored.
            if (it == true) {
                invalidateDataSource()
                // Resetting the flag to false makes one switch trigger one reload; the observer
                // then receives false and does nothing.
                mainViewModel.switchedPet.postValue(false)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this fragment shares the instance with the activity and its
        // other fragments. It is only assigned while attached to an activity, and observe reads it
        // later.
        activity?.let {
            mainViewModel =
                ViewModelProviders.of(it).get(MainViewModel::class.java)
        }
        arguments?.let {
            // getInt returns 0 when the key is absent, so the list then starts at the top.
            position = it.getInt(ARG_POSITION)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_posts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).setSupportActionBar(view.findViewById(R.id.toolbar_back))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A new manager is created for each view, because the view is rebuilt after the fragment
        // returns from the back stack.
        listViewManager = LinearLayoutManager(context)
        val container: Container =
            requireView().findViewById(R.id.list_posts)
        container.layoutManager = listViewManager
        container.adapter = listViewAdapter
        // Applies the start position read in onCreate.
        container.scrollToPosition(position)

        (requireView().findViewById(R.id.swipe_posts) as SwipeRefreshLayout).setOnRefreshListener {
            // Pull-to-refresh reuses the same reload path as a pet switch.
            invalidateDataSource()
        }

        // Called last because it uses viewLifecycleOwner, which only exists once the view has been
        // created.
        observe()
    }

    override fun onPause() {
        // The adapter is paused before the fragment's own pause handling runs.
        listViewAdapter?.onPause()
        super.onPause()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The pager calls this as pages scroll in and out, so videos only play on the visible
        // page.
        listViewAdapter?.setCanPlayVideos(isVisibleToUser)
    }

    /**
     * Picks the menu by ownership. For example, if the current pet's owner id is 7 and the post's
     * poster owner id is 7, the own-post menu with edit and delete is shown. With no current pet,
     * the id is null and the general menu is always used.
     */
    override fun onPostOptionsMenuClick(view: View, post: Post) {
        val context: AppCompatActivity = activity as AppCompatActivity
        val menu = PopupMenu(context, view)
        val menuInflater = menu.menuInflater
        val currentPetOwnerId = UserUtils.getCurrentPet(activity as AppCompatActivity)?.ownerId
        val posterPetOwnerId = post.posterPetOwnerId

        if (currentPetOwnerId != null && posterPetOwnerId == currentPetOwnerId) {
            menuInflater.inflate(R.menu.own_post_options, menu.menu)
        } else {
            menuInflater.inflate(R.menu.post_options, menu.menu)
        }

        // Each branch yields the Boolean that tells the popup whether the click was handled. The
        // helpers' return values pass through unchanged, and unknown ids return false.
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.post_option_help -> {
                    showHelp()
                    true
                }
                R.id.post_option_edit -> {
                    editPost(post)
                }
                R.id.post_option_delete -> {
                    deletePost(post)
                }
                R.id.post_option_block_user -> {
                    // The callback reloads the list so the blocked user's posts disappear.
                    ModerationUtils.blockUser(post.posterPetOwnerId, context, { invalidateDataSource() })
                }
                R.id.post_option_report_post -> {
                    ModerationUtils.reportPost(post.id, post.posterPetId, fragmentManager)
                }
                R.id.post_option_report_user -> {
                    ModerationUtils.reportUser(post.posterPetOwnerId, post.posterPetId, fragmentManager)
                }
                R.id.post_option_report_a_problem -> {
                    ModerationUtils.reportProblem(activity)
                }
                else -> false
            }
        }

        menu.show()
    }

    /**
     * Returns true so it can serve directly as a menu click result. It requires a context that is
     * an AppCompatActivity.
     */
    internal fun editPost(post: Post): Boolean {
        val context = context
        NavigatorUtils.navigateToEditPost(context as AppCompatActivity, post)
        return true
    }

    /**
     * Asks for confirmation before deleting. Without a context nothing is shown, but it still
     * returns true, so the menu click counts as handled either way.
     */
    internal fun deletePost(post: Post): Boolean {
        context?.let { context ->
            AnalyticsUtils.trackCustomEventToDeletePost("profile")
            CustomDialogFragment.Builder(context)
                .setTitle(R.string.title_delete_post_from_feed)
                .setPositiveButton(R.string.delete) {
                    // The network delete runs on a background thread. A failed response leaves the
                    // list untouched and shows nothing.
                    doAsync {
                        if (MyPostsRepository.deletePost(
                                context,
                                post.posterPetId,
                                post.id
                            ).isSuccessful
                        ) {
                            // The reload and adapter refresh touch views, so they go back to the
                            // main thread.
                            uiThread {
                                invalidateDataSource()
                                listViewAdapter?.notifyDataSetChanged()
                            }
                            // Tracked only after a successful delete; this runs on the background
                            // thread.
                            AnalyticsUtils.trackCustomEventPostDeleted("profile")
                        }
                    }
                }
                .setNegativeButton(R.string.cancel)
                .create()
                .show(fragmentManager, "delete post dialog")
        }
        return true
    }

    companion object {
        /**
         * Argument key read in onCreate for the start position.
         */
        const val ARG_POSITION =
            "ARG POSITION"
    }
}
