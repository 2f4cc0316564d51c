/*
 * Shows the finished results of one pet show: a header with up to three placed posts and a feed of
 * the show's posts that can switch between a list and a three-column grid. onCreate reads the show
 * id from the fragment arguments, starts loading posts and show details on activity-scoped view
 * models, and builds both adapters. onViewCreated sets up the toolbar, layout toggle and
 * pull-to-refresh, and calls observe() to bind the live data to the views. Both adapters receive
 * every post list and network state, so switching layout needs no reload. Refresh, pet switching,
 * blocking a user and deleting a post each call invalidateDataSource on the history view model.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.betterSmoothScrollToPosition
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.DateTimeUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.ModerationUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.PetShowThemeUtil
import com.dradavia.zoopix.android.util.SpacesItemDecoration
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.OnReselectedDelegate
import com.dradavia.zoopix.android.view.adapter.GridPostListAdapter
import com.dradavia.zoopix.android.view.adapter.PetShowHistoryPostListAdapter
import com.dradavia.zoopix.android.view.adapter.interfaces.PostOptionsListener
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel
import com.dradavia.zoopix.android.view.viewmodel.PetShowHistoryViewModel
import kotlinx.android.synthetic.main.fragment_petshow_history.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Implements PostOptionsListener so post menus open here, and OnReselectedDelegate so reselecting
 * the screen scrolls back to the top; it passes itself to the list adapter as well.
 */
class PetShowHistoryFragment : ZoopixFragment(), PostOptionsListener, OnReselectedDelegate {

    /**
     * Stays 0 until onCreate reads it from the arguments, and also stays 0 if no arguments were
     * given; it is reused when reloading after a block.
     */
    var petshowId: Int = 0
    private lateinit var viewModel: PetShowHistoryViewModel
    override fun getContentName(): String {
        return "petshow_history"
    }

    /**
     * Nullable, unlike the grid adapter, so every use goes through a safe call.
     */
    private var listViewAdapter: PetShowHistoryPostListAdapter? = null
    private lateinit var gridViewAdapter: GridPostListAdapter
    private lateinit var listViewManager: RecyclerView.LayoutManager
    private lateinit var gridViewManager: GridLayoutManager
    private lateinit var mainViewModel: MainViewModel
    /**
     * Lives on the fragment instance rather than its view, so when the view is recreated
     * onViewCreated restores the layout that was last chosen.
     */
    private var gridViewSelected: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            petshowId = it.getInt(ARG_PETSHOW_ID)
        }
        // Both view models come from the activity's provider, so their data outlives this
        // fragment's view and is shared with anything else that uses the same activity scope.
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(PetShowHistoryViewModel::class.java)
            mainViewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
        }
        // Loading starts here rather than in onCreateView, so it runs once per fragment instance
        // instead of once for each recreated view.
        viewModel.loadHistory(petshowId)
        viewModel.loadPetShow(petshowId)
        listViewAdapter = PetShowHistoryPostListAdapter(this, this, true, { viewModel.retry() }, contentName, this.errorListener)
        gridViewAdapter = GridPostListAdapter(GridPostListAdapter.PostDetailType.PetShowHistory, { viewModel.retry() })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_petshow_history, container, false)
    }

    /**
     * Needs an existing view because it uses viewLifecycleOwner and the synthetic view references;
     * onViewCreated calls it after the progress indicator is shown.
     */
    fun observe() {
        viewModel.postsLiveData.observe(viewLifecycleOwner, Observer { posts ->
            if (posts !== null) {
                swipeContainer.isRefreshing = false
                // All three slots are hidden first, so a place missing from a new list does not
                // keep showing an old post.
                leader_1_place.gone()
                leader_2_place.gone()
                leader_3_place.gone()
                val activity = activity as AppCompatActivity
                leader_1_place.findViewById<TextView>(R.id.txt_place).setTextColor(ContextCompat.getColor(activity, R.color.gold))
                leader_1_place.findViewById<TextView>(R.id.txt_place).text = activity.getString(R.string.first_place)
                leader_2_place.findViewById<TextView>(R.id.txt_place).setTextColor(ContextCompat.getColor(activity, R.color.silver))
                leader_2_place.findViewById<TextView>(R.id.txt_place).text = activity.getString(R.string.second_place)
                leader_3_place.findViewById<TextView>(R.id.txt_place).setTextColor(ContextCompat.getColor(activity, R.color.bronze))
                leader_3_place.findViewById<TextView>(R.id.txt_place).text = activity.getString(R.string.third_place)
                listViewAdapter?.submitList(posts)
                gridViewAdapter.submitList(posts)

                // The list/grid toggle appears only after the first non-null list.
                view_type_selector.visible()

                // Only the first three positions are checked, and each post goes to the slot
                // matching its ranking, not its position. For example, if posts[0] has ranking 2
                // it fills the second-place slot, and a post ranked 4 among the first three is
                // skipped. With fewer than three posts, the out-of-range index yields null and
                // that position is skipped.
                for (pos in 0..2) {
                    val post = try {
                        posts[pos]
                    } catch (e: IndexOutOfBoundsException) {
                        null
                    }
                    leader_1_place?.findViewById<ImageView>(R.id.img_award)?.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_trophy_awards_gold))
                    leader_2_place?.findViewById<ImageView>(R.id.img_award)?.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_trophy_awards_silver))
                    leader_3_place?.findViewById<ImageView>(R.id.img_award)?.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_trophy_awards_bronze))

                    post?.let {
                        val leaderView: View? = when (post.ranking) {
                            1 -> leader_1_place
                            2 -> leader_2_place
                            3 -> leader_3_place
                            else -> null
                        }
                        leaderView?.let {
                            // The leader container is made visible as soon as any slot gets a
                            // post; this block never hides it again.
                            linear_leaders?.visible()
                            leaderView.visible()
                            ImageUtils.loadImgPostWithThumb(activity, post.image, leaderView.findViewById<ImageView>(R.id.img_post), ImageSize.LARGE)
                            leaderView.findViewById<ImageView>(R.id.img_post)?.setOnClickListener {
                                // Names the tapped image "leaderItem" plus the post id just before
                                // navigating, so the shared-element transition has a name unique
                                // to that post.
                                ViewCompat.setTransitionName(leaderView.findViewById<ImageView>(R.id.img_post), "leaderItem" + post.id)
                                NavigatorUtils.navigateToPetShowHistoryPostDetail(activity, post)
                            }
                            leaderView.findViewById<TextView>(R.id.txt_username)?.text = post.posterPetUsername
                        }
                    }

                }
                // Progress is cleared only here, after a non-null list, so it stays visible while
                // nothing has arrived.
                showProgress(false)
            }
        })
        viewModel.petshowLiveData.observe(viewLifecycleOwner, Observer { petShow ->
            petShow?.let {
                // The formatted end time goes into two separate text views.
                val date = DateTimeUtils.formatPetShowTime(it.endAt)
                txt_petshow_date.text = date
                txt_petshow_date_banner.text = date
                // A new custom theme wins over the older custom theme. Without either, the default
                // branch puts back the plain info icon and hides the theme header pieces.
                if (it.usingNewCustomTheme) {
                    PetShowThemeUtil.applyNewTheme(it.newTheme, this)
                } else if (it.usingCustomTheme) {
                    PetShowThemeUtil.applyTheme(it.theme, this)
                } else {
                    button_petshow_info?.setImageDrawable(ContextCompat.getDrawable(activity as AppCompatActivity, R.drawable.ic_info_petshow))
                    header_title_container.gone()
                    img_theme_header_left.gone()
                    img_theme_header_right.gone()
                    new_banner?.gone()
                    txt_petshow_date?.visible()
                }
            }
        })
        // we do this to force a reload of posts when the user switches pets
        mainViewModel.switchedPet.observe(viewLifecycleOwner, Observer { switchedPet ->
            if (switchedPet == true) {
                viewModel.invalidateDataSource()
                // Resetting the flag makes the reload happen once per switch rather than on every
                // later emission.
                mainViewModel.switchedPet.postValue(false)
            }
        })
        // The network state live data is nullable, so it is observed only if the view model
        // provides it.
        viewModel.networkStateLiveData?.observe(viewLifecycleOwner, Observer { networkState ->
            listViewAdapter?.setNetworkState(networkState)
            gridViewAdapter.setNetworkState(networkState)
        })
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Progress is shown before observe() so it covers the gap until the first post list is
        // delivered.
        showProgress(true)
        observe()

        val activity = activity as AppCompatActivity
        // The toolbar becomes the action bar with an empty title; the info button listener is
        // attached only if an action bar is then present.
        activity.setSupportActionBar(toolbar_back)
        toolbar_back.title = ""

        activity.supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            button_petshow_info.setOnClickListener {
                NavigatorUtils.navigateToPetShowInfo(activity)
            }
        }

        listViewManager = LinearLayoutManager(activity)

        gridViewManager = GridLayoutManager(activity, 3)
        // Items of view type 0 span all three columns, and every other type takes one cell. For
        // example, an item of type 0 fills a whole row, while three items of another type share
        // one row.
        gridViewManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (gridViewAdapter.getItemViewType(position) != 0) 1 else 3
            }
        }
        // Restores the saved layout. Spacing is added only when there is no decoration yet, so
        // toggling never stacks spacing. List mode removes the decoration at index 0, which is the
        // one added for the grid.
        if (gridViewSelected) {
            list_posts.adapter = gridViewAdapter
            list_posts.layoutManager = gridViewManager
            if (list_posts.itemDecorationCount == 0) {
                list_posts.addItemDecoration(SpacesItemDecoration(list_posts.resources.getDimensionPixelSize(R.dimen.margin_1), 3))
            }
            btn_grid_view.drawable.setTint(ContextCompat.getColor(activity, android.R.color.black))
            btn_list_view.drawable.setTint(ContextCompat.getColor(activity, R.color.gray))
        } else {
            list_posts.layoutManager = listViewManager
            list_posts.adapter = listViewAdapter
            if (list_posts.itemDecorationCount > 0) {
                list_posts.removeItemDecorationAt(0)
            }
        }
        // The header is handed to the nested scroll view and given the post list as its container.
        nested_scroll_view.headerView = petshow_feed_header
        petshow_feed_header.setContainer(list_posts)

        btn_list_view.setOnClickListener {
            gridViewSelected = false
            list_posts.layoutManager = listViewManager
            list_posts.adapter = listViewAdapter
            if (list_posts.itemDecorationCount > 0) {
                list_posts.removeItemDecorationAt(0)
            }
            btn_grid_view.drawable.setTint(ContextCompat.getColor(activity, R.color.gray))
            btn_list_view.drawable.setTint(ContextCompat.getColor(activity, android.R.color.black))
        }

        btn_grid_view.setOnClickListener {
            gridViewSelected = true
            list_posts.layoutManager = gridViewManager
            list_posts.adapter = gridViewAdapter
            if (list_posts.itemDecorationCount == 0) {
                list_posts.addItemDecoration(SpacesItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_1), 3))
            }
            btn_grid_view.drawable.setTint(ContextCompat.getColor(activity, android.R.color.black))
            btn_list_view.drawable.setTint(ContextCompat.getColor(activity, R.color.gray))
        }

        // A refresh only invalidates the data; the spinner stops when the next non-null list
        // reaches the posts observer.
        swipeContainer.setOnRefreshListener {
            viewModel.invalidateDataSource()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // View.NOT_FOCUSABLE and the focusable setter exist only from API 26, hence the
            // version check.
            list_posts.focusable = View.NOT_FOCUSABLE
        }
    }

    companion object {
        const val TAG = "PetShowHistoryFragment"
        /**
         * Public read, private write, so other classes can use the key but cannot reassign it.
         */
        var ARG_PETSHOW_ID = "petshow_id"
            private set
    }

    override fun onPause() {
        // The list adapter is paused before the fragment itself pauses.
        listViewAdapter?.onPause()
        super.onPause()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Video playback in the list follows whether the fragment is visible to the user.
        listViewAdapter?.setCanPlayVideos(isVisibleToUser)
    }

    override fun onReselected() {
        // Both the list and the outer nested scroll view are scrolled, because the header sits
        // above the list.
        list_posts?.betterSmoothScrollToPosition(0)
        nested_scroll_view?.smoothScrollTo(0, 0)
    }

    // options menu for a post; the current user's own posts get the delete option
    override fun onPostOptionsMenuClick(view: View, post: Post) {
        val activity = activity as AppCompatActivity
        val popup = PopupMenu(activity, view)
        val inflater = popup.menuInflater
        val ownerId = UserUtils.getCurrentPet(activity)?.ownerId
        // If the current pet or its owner id cannot be found, no menu is inflated and the popup
        // shows with no items.
        ownerId?.let {
            if (post.posterPetOwnerId == ownerId) {
                inflater.inflate(R.menu.own_petshow_post_options, popup.menu)
            } else {
                inflater.inflate(R.menu.post_options, popup.menu)
            }
        }

        popup.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.post_option_report_post -> ModerationUtils.reportPost(post.id, post.posterPetId, fragmentManager)
                R.id.post_option_report_a_problem -> ModerationUtils.reportProblem(activity)
                R.id.post_option_help -> showHelp()
                R.id.post_option_report_user -> ModerationUtils.reportUser(post.posterPetOwnerId, post.posterPetId, fragmentManager)
                // After a block, the data is invalidated and this show's history is reloaded so
                // the blocked user's posts drop out.
                R.id.post_option_block_user -> ModerationUtils.blockUser(post.posterPetOwnerId, context, {
                    viewModel.invalidateDataSource()
                    viewModel.loadHistory(this.petshowId)
                })
                R.id.petshow_post_option_delete -> deletePost(post)
                else -> false
            }
        }
        popup.show()
    }

    /**
     * Returns true at once, before the user confirms, which marks the menu click as handled.
     */
    private fun deletePost(post: Post): Boolean {
        val activity = activity as AppCompatActivity
        AnalyticsUtils.trackCustomEventToDeletePost("petshow_history")
        CustomDialogFragment.Builder(activity)
                .setTitle(R.string.title_delete_post_from_petshow)
                .setPositiveButton(R.string.delete) {
                    // The delete request runs off the main thread and the view updates go back to
                    // the UI thread. The analytics event is sent only on success, and a failed
                    // response changes nothing.
                    doAsync {
                        val response = PetShowRepository.deletePost(activity, post.id)
                        if (response.isSuccessful) {
                            uiThread {
                                viewModel.invalidateDataSource()
                                listViewAdapter?.notifyDataSetChanged()
                            }
                            AnalyticsUtils.trackCustomEventPostDeleted("petshow_history")
                        }
                    }

                }
                .setNegativeButton(R.string.cancel)
                .create()
                .show(fragmentManager, "dialog delete post")
        return true
    }
}
