/*
 * Shows the comments of one post in a paged list and lets the current pet post comments or replies
 * to it. onCreate reads the post and flags from the arguments, starts the comment load through
 * CommentsViewModel from either the pet show or the feed source, and builds a CommentsListAdapter
 * whose callbacks edit the loaded comments and the post's counters in place. onViewCreated wires
 * up the list, toolbar, send button, character counter and mentions. observe() then pushes each
 * paged list, network state, refreshed post and pet list into the views. The post, the adapter and
 * the view model's isReplying and replyingToCommentId are shared by the adapter callbacks and the
 * send handler, so a reply started from the list decides what the next send does.
 */
package com.dradavia.zoopix.android.view.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.showKeyboard
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Comment
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.MentionsUtils
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.adapter.CommentsListAdapter
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.fragment.dialog.SwitchPetDialog
import com.dradavia.zoopix.android.view.viewmodel.CommentsViewModel
import com.dradavia.zoopix.android.view.viewmodel.MyPetsViewModel
import com.dradavia.zoopix.android.view.viewmodel.PostDetailViewModel
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel
import im.ene.toro.widget.Container
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CommentsFragment : ZoopixFragment() {

    /**
     * Target comment id from the arguments, handed to the load calls and the adapter. Only values
     * above 0 are passed to the load calls as a target, so both the -1 default and the 0 that
     * getInt returns for a missing key mean no target.
     */
    private var commentId: Int = -1
    /**
     * Set when the screen is opened from a notification. It makes onCreate refresh the post before
     * loading, and it changes how observe() scrolls and what it does with an empty list.
     */
    private var fromNotifications: Boolean = false
    /**
     * Fragment-scoped view model whose postLiveData, observed in observe(), replaces both this
     * fragment's post and the adapter's post.
     */
    private lateinit var postDetailViewModel: PostDetailViewModel

    /**
     * Post to load comments from, passed as argument
     */
    internal var post: Post? = null


    /**
     * Show comments from the PetShow API? Or from the Feed one?
     */
    internal var fromPetShow: Boolean = false

    /**
     * Adapter for the comments list
     */
    internal lateinit var viewAdapter: CommentsListAdapter

    /**
     * Comments view model, which is responsible to control the comments list
     */
    internal lateinit var viewModel: CommentsViewModel

    /**
     * MyPets view model
     */
    private var myPetsViewModel: MyPetsViewModel?= null

    /**
     * Profile view model, to get current user profile
     */
    private var profileViewModel: ProfileViewModel?= null


    // Flag for scrolling to the first comment programmatically
    internal var scrollToFirstComment = false

    /////////////////////////////////////////////////////////////
    //// LIFECYCLE
    /////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Arguments are read before anything else, because every load below depends on post,
        // fromPetShow, fromNotifications and commentId.
        arguments?.let {
            post = it.getParcelable(ARG_POST)

            fromPetShow = it.getBoolean(ARG_FROM_PETSHOW, false)

            fromNotifications = it.getBoolean(ARG_FROM_NOTIFICATIONS)


            commentId = it.getInt(ARG_COMMENT_ID)
        }

        // The comments and post detail view models are scoped to this fragment, while the pets and
        // profile view models are scoped to the activity and so are shared with other screens of
        // the same activity.
        viewModel = ViewModelProviders.of(this).get(CommentsViewModel::class.java)
        postDetailViewModel = ViewModelProviders.of(this).get(PostDetailViewModel::class.java)

        activity?.let {
            myPetsViewModel = ViewModelProviders.of(it).get(MyPetsViewModel::class.java)
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
        }

        // Everything below needs the post, so without one the method returns before any load
        // starts or the adapter is built.
        val post = post ?: return


        // Passed as the last argument of every load call. For example, a post whose title is only
        // spaces, opened from the feed rather than a notification, gives false.
        val fromNotificationsOrHasCaption = fromNotifications || !post.title.isNullOrBlank()

        // Setup viewModel (to load the comments)
        if (fromPetShow) {

            // Refresh post data, to show the updated Title, for example
            if (fromNotifications) postDetailViewModel.loadPetShowPost(post.id)

            // The same load is called with the target id when commentId is positive, and with null
            // otherwise.
            if (commentId > 0) {
                // Comment id passed
                viewModel.loadPetShowPostComments(post.id, commentId, fromNotificationsOrHasCaption)
            } else {
                viewModel.loadPetShowPostComments(post.id, null, fromNotificationsOrHasCaption)
            }
        } else {

            // Refresh post data, to show the updated Title, for example
            if (fromNotifications) postDetailViewModel.loadPost(post)

            if (commentId > 0) {
                // Comment id passed
                viewModel.loadComments(post.posterPetOwnerId, post.posterPetId,
                    post.id, commentId, fromNotificationsOrHasCaption)
            } else {
                viewModel.loadComments(post.posterPetOwnerId, post.posterPetId,
                    post.id, null, fromNotificationsOrHasCaption)
            }
        }

        // The first callback handles a removed comment or reply at the given position. It reloads
        // the source, then fixes the in-memory counts so the list and the post agree until the
        // reload arrives. Example: removing a top-level comment that had 2 replies added in this
        // session lowers commentsCount by 2 + 1 = 3.
        viewAdapter = CommentsListAdapter(
            {
                    position, isReply, replyId, addedRepliesCount ->
                viewModel.invalidateDataSource()
                if (isReply) {
                    viewModel.commentsMediatorLiveData.value?.let {
                        // For a reply, the entry at position is treated as its parent: its
                        // repliesCount drops by one and the reply is taken out of its replies.
                        // Position 0 skips this step.
                        if (position > 0) {
                            // Update the parent comment of the removed reply
                            it[position]?.let { comment ->
                                comment.repliesCount--

                                comment.replies?.let { replies ->
                                    val reply = replies.firstOrNull { it.id == replyId }
                                    // If the removed reply is first in the list, latestReply is
                                    // cleared. indexOf gives -1 when no reply matches replyId, so
                                    // an unknown id leaves latestReply alone.
                                    if (replies.indexOf(reply) == 0) comment.latestReply = null
                                    replies.remove(reply)
                                }
                            }
                        }
                    }
                } else if (position == 0) {
                    // Removing the top-level comment at position 0 clears the post's firstComment.
                    this@CommentsFragment.post?.firstComment = null
                }
                this@CommentsFragment.post?.let { currentPost ->
                    currentPost.commentsCount -= (addedRepliesCount + 1)
                }
                viewAdapter.notifyDataSetChanged()
            },
            { position, commentId ->
                // Load the replies and update them accordingly

                // Check if the replies are loaded already
                if (viewModel.mapOfRepliesLiveData[commentId] == null) {
                    // Load replies and update the adapter on completion
                    viewModel.loadCommentReplies(post.posterPetOwnerId, post.posterPetId,
                        post.id, commentId) {
                        // Only this row is redrawn once the replies arrive.
                        viewAdapter.notifyItemChanged(position)
                    }
                } else {
                    // Update the "repliesAreVisible" flag
                    viewModel.commentsMediatorLiveData.value?.firstOrNull { it?.id == commentId }?.let {
                        it.repliesAreVisible = true
                    }
                    viewAdapter.notifyItemChanged(position)
                }


            },
            { position, commentId ->
                // Hide the replies

                viewModel.commentsMediatorLiveData.value?.firstOrNull { it?.id == commentId }?.let {
                    // Hiding only clears the flag. The loaded replies stay in the map, so showing
                    // them again takes the branch above that makes no request.
                    it.repliesAreVisible = false
                }
                viewAdapter.notifyItemChanged(position)
            },
            { position, commenterUsername ->
                requireView().findViewById<ConstraintLayout>(R.id.reply_header).visible()
                requireView().findViewById<TextView>(R.id.txt_replying_to).text =
                    getString(R.string.replying_to, commenterUsername)

                // Update ViewModel properties about the comment reply
                viewModel.isReplying = true
                // The callback's first argument is stored as replyingToCommentId. The send handler
                // matches this value against comment ids and passes it to replyComment.
                viewModel.replyingToCommentId = position


                // Cancelling resets both reply fields to their idle values, false and -1, and
                // clears the text, including the prefilled mention.
                requireView().findViewById<ImageView>(R.id.img_cancel_reply).setOnClickListener {
                    requireView().findViewById<ConstraintLayout>(R.id.reply_header).gone()
                    viewModel.isReplying = false
                    viewModel.replyingToCommentId = -1
                    requireView().findViewById<EditText>(R.id.txt_comment).setText("")
                }


                requireView().findViewById<EditText>(R.id.txt_comment).text =
                    Editable.Factory.getInstance().newEditable("@$commenterUsername ")

                requireView().findViewById<EditText>(R.id.txt_comment).requestFocus()

                activity?.let {
                    it.showKeyboard(requireView().findViewById<EditText>(R.id.txt_comment))
                }

                // The cursor moves to the end, after the prefilled mention and its trailing space.
                requireView().findViewById<EditText>(R.id.txt_comment)
                    .setSelection(requireView().findViewById<EditText>(R.id.txt_comment).text.length)

            },
            { commentId, position ->
                // Load more replies and update them accordingly
                doAsync {

                    // The request runs off the main thread. New replies are merged into the loaded
                    // list on the UI thread, and contains() skips ones already present, so repeated
                    // loads add no duplicates.
                    viewModel.loadMoreReplies(commentId) { response ->
                        uiThread {
                        response?.data?.let { data ->
                            viewModel.commentsMediatorLiveData.value
                                ?.firstOrNull { it?.id == commentId }
                                ?.let { comment ->
                                    comment.replies?.let { replies ->
                                        var addedAtLeastOneNewReply = false
                                        // Only replies not already in the list are appended, at
                                        // its end. For example, if two of five returned replies
                                        // are already loaded, three are added.
                                        data.forEach {
                                                newReply ->
                                            if (!replies.contains(newReply)) {
                                                // Add it, if it's a new reply
                                                replies.add(newReply)
                                                addedAtLeastOneNewReply = true
                                            }
                                        }
                                        // The row is redrawn only when at least one reply was
                                        // added.
                                        if (addedAtLeastOneNewReply) {
                                            viewAdapter.notifyItemChanged(position)
                                        }
                                    }
                                }
                        }
                        }
                    }
                }
            },
            fromPetShow,
            fromNotifications,
            post, commentId,
            { viewModel.retry() })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_comments, container, false)
    }

    /**
     * Pairs with onResume: the bottom bar hidden while the comments show is restored when the
     * fragment pauses, and the keyboard is closed.
     */
    override fun onPause() {
        super.onPause()

        activity?.let { SystemUtils.hideKeyboard(it) }

        // Show nav bottom bar
        (activity as? MainActivity)?.let {
            it.showNavBottom = true
            it.showBottomBar(true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewManager = LinearLayoutManager(context)

        // The list uses the adapter built in onCreate, which lives in a field and so outlasts any
        // one view.
        requireView().findViewById<Container>(R.id.list_comments).apply {
            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter
        }

        requireView().findViewById<TextView>(R.id.toolbar_title).text =
            resources.getString(R.string.title_comments)

        (activity as? AppCompatActivity)?.setSupportActionBar(
            requireView().findViewById<Toolbar>(
            R.id.toolbar_back
        ))
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Pull to refresh reloads the source. The spinner is stopped by the comments observer in
        // observe() when the next list arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_comments).setOnRefreshListener {
            viewModel.invalidateDataSource()
            viewAdapter.notifyDataSetChanged()
        }

        // Losing focus hides the keyboard, for example when the user taps outside the box.
        requireView().findViewById<EditText>(R.id.txt_comment).setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                (activity as? AppCompatActivity)?.let {
                    it.hideKeyboard(view)
                }
            }
        }


        (activity as? AppCompatActivity)?.let { activity ->
            // Only enable sending comments if there is a current pet
            if (UserUtils.getCurrentPet(activity) != null) {

                // The send listener is set only when a current pet exists, so without one tapping
                // the button does nothing.
                requireView().findViewById<LinearLayout>(R.id.button_send_comment).setOnClickListener {
                    // send comment
                    // Hide keyboard when sending a comment
                    activity.hideKeyboard()

                    // Blank text, including text of only spaces, sends nothing. The keyboard has
                    // already been hidden by then.
                    if (requireView().findViewById<EditText>(R.id.txt_comment).text.toString().isBlank()) {
                        return@setOnClickListener
                    }
                    // The text is captured before the box is cleared, and the hint shows the
                    // posting string while the request runs.
                    val commentText = requireView().findViewById<EditText>(R.id.txt_comment).text.toString()
                    requireView().findViewById<EditText>(R.id.txt_comment).hint = getString(R.string.posting)
                    requireView().findViewById<EditText>(R.id.txt_comment).setText(null)
                    // The request runs off the main thread. Pet show posts always use a plain
                    // comment, whatever isReplying says, while feed posts send a reply when
                    // isReplying is set.
                    doAsync {
                        post?.let {
                            val response =
                                if (fromPetShow) {
                                    PetShowRepository.comment(activity, it.id, commentText)

                                } else {
                                    if (viewModel.isReplying)
                                        PostsRepository.replyComment(
                                            activity,
                                            it.posterPetOwnerId,
                                            it.posterPetId,
                                            it.id,
                                            viewModel.replyingToCommentId,
                                            commentText)
                                    else
                                        PostsRepository.comment(
                                            activity,
                                            it.posterPetOwnerId,
                                            it.posterPetId,
                                            it.id,
                                            commentText)
                                }


                            // If the fragment has lost its context by the time the request
                            // returns, no UI update happens and isReplying keeps its value.
                            if (context == null) return@let

                            uiThread {
                                this@CommentsFragment.view?.findViewById<EditText>(R.id.txt_comment)?.hint = getString(R.string.add_comment)
                                this@CommentsFragment.view?.findViewById<ConstraintLayout>(R.id.reply_header)?.gone()
                                // The hint and the reply header are reset whether or not the
                                // request succeeded. On failure nothing else changes, and the
                                // typed text stays cleared.
                                if (response.isSuccessful) {
                                    // Update adapter data
                                    response.body()?.data?.let { commentResponse ->
                                        viewModel.commentsMediatorLiveData.value?.let {comments ->
                                            if (viewModel.isReplying) {
                                                // A reply is added to its parent in memory, creating
                                                // the replies list if needed, and it becomes
                                                // latestReply. If the parent is not in the loaded
                                                // list, only an analytics event records it.
                                                val comment = comments.firstOrNull {
                                                    it?.id == viewModel.replyingToCommentId
                                                }
                                                if (comment != null) {
                                                    comment.replies?.let {
                                                        it.add(commentResponse)
                                                    } ?: run {
                                                        comment.replies = arrayListOf(commentResponse)
                                                    }

                                                    comment.repliesCount++

                                                    comment.latestReply = commentResponse
                                                } else {
                                                    AnalyticsUtils.trackCustomEvent("Replied comment not found")
                                                }
                                                AnalyticsUtils.trackCustomEventToAddReplyComment(
                                                    commentResponse.username)
                                            } else {

                                                // Scroll to first comment
                                                scrollToFirstComment = true


                                                // Update comments
                                                viewModel.invalidateDataSource()

                                                // A top-level comment instead reloads the source.
                                                // The scrollToFirstComment flag set just before
                                                // makes observe() scroll once the new list arrives.
                                                AnalyticsUtils.trackCustomEventToAddComment(
                                                    commentResponse.username)
                                            }

                                            // The first comment on a post with none becomes its
                                            // firstComment, so the preview shows it without a
                                            // reload.
                                            // (Inside uiThread `it` is the fragment, so the post
                                            // is named here.)
                                            post?.let { currentPost ->
                                                if (currentPost.commentsCount == 0L) {
                                                    currentPost.firstComment = commentResponse
                                                }

                                                // commentsCount rises by one for comments and
                                                // replies alike, matching the one per item that the
                                                // removal callback subtracts.
                                                currentPost.commentsCount++
                                            }

                                        }
                                    }

                                    // Redraws the whole list, including any reply just added to a
                                    // parent in memory.
                                    viewAdapter.notifyDataSetChanged()

                                }

                                // isReplying is cleared after every returned request, success or
                                // not. replyingToCommentId keeps its last value until the next
                                // reply start or cancel sets it.
                                viewModel.isReplying = false
                            }
                        }
                    }
                }
            }
        }

        // The counter starts at 0 of the maximum length shared by post titles and comments.
        requireView().findViewById<TextView>(R.id.txt_char_count)?.text = getString(R.string.comment_length, 0, resources.getInteger(R.integer.post_title_and_comments_max_length))

        val textWatcher = object : TextWatcher {
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // The counter shows the current length, and s.length includes any prefilled
                // mention.
                requireView().findViewById<TextView>(R.id.txt_char_count)?.text = getString(R.string.comment_length, s.length, resources.getInteger(R.integer.post_title_and_comments_max_length))
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        }
        // The watcher is attached after the counter's initial text, so the first edit replaces
        // that text with the real length.
        requireView().findViewById<EditText>(R.id.txt_comment)?.addTextChangedListener(textWatcher)


        // Set comment icon
        (context as? AppCompatActivity)?.let { activity ->
            requireView().findViewById<ImageView>(R.id.comment_icon)?.let {
                it.setImageDrawable(
                    AppCompatResources.getDrawable(activity, R.drawable.ic_comment))
            }
        }

        // Observe view model data
        observe()


        // Mention suggestions are tied to the comment box and shown in mentions_list, using the
        // same maximum length. The swipe layout is passed in the array of other views.
        MentionsUtils(this@CommentsFragment, requireView().findViewById<RecyclerView>(R.id.mentions_list),
            requireView().findViewById<EditText>(R.id.txt_comment),
            resources.getInteger(R.integer.post_title_and_comments_max_length),
            arrayOf<View>(
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_comments))
        )




    }

    /////////////////////////////////////////////////////////////
    //// COMMUNICATION LOGIC
    /////////////////////////////////////////////////////////////


    /**
     * Method to refresh the state of "switch pet" button on screen
     * @param petCount Number of registered pets
     */
    private fun refreshSwitchPetButton(petCount: Int) {
        // With more than one pet, the name and icon show the current pet and open the switch
        // dialog. With one pet or none they become invisible, which keeps their layout space,
        // unlike gone.
        context?.let { context ->
            if (petCount > 1) {

                requireView().findViewById<TextView>(R.id.txt_switch_pet_username)?.visible()
                requireView().findViewById<ImageView>(R.id.switch_pet_icon)?.visible()
                requireView().findViewById<TextView>(R.id.txt_switch_pet_username)?.text =
                    UserUtils.getCurrentPet(context)?.username

                requireView().findViewById<TextView>(R.id.txt_switch_pet_username)?.setOnClickListener {
                    showSwitchPetDialog()
                }

                requireView().findViewById<ImageView>(R.id.switch_pet_icon)?.setOnClickListener {
                    showSwitchPetDialog()
                }
            } else {
                requireView().findViewById<ImageView>(R.id.switch_pet_icon)?.invisible()
                requireView().findViewById<TextView>(R.id.txt_switch_pet_username)?.invisible()

            }
        }
    }

    /**
     * Method to show a switch pet dialog.
     */
    private fun showSwitchPetDialog() {
        // The dialog gets a single argument, "show add pet" set to false, and is shown through
        // this fragment's fragmentManager.
        val switchPetDialog = SwitchPetDialog()
        val args = Bundle()
        args.putBoolean("show add pet", false)
        switchPetDialog.arguments = args
        switchPetDialog.show(fragmentManager, "switchPet Dialog")

        // track events
        AnalyticsUtils.trackCustomEventSwitchPet("feed")
    }

    /**
     * Method to observe ViewModel data
     */
    private fun observe() {

        // Each new list stops the refresh spinner. A non-empty list is submitted and, after a
        // comment was posted, scrolls once: from a notification to position 2 when there is more
        // than one item, else to 1; otherwise to 0. For example, from a notification with 3 items
        // it scrolls to 2.
        viewModel.commentsMediatorLiveData.observe(viewLifecycleOwner, Observer<PagedList<Comment>> { list ->

            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_comments).setRefreshing(false)
            list?.let {

                if (it.size > 0) {

                    viewAdapter.submitList(it)

                    if (scrollToFirstComment) {
                        // The flag is cleared before scrolling, so later lists from paging do not
                        // scroll again.
                        scrollToFirstComment = false

                        // Scroll to first Comment programmatically
                        if (fromNotifications) {
                            if (it.size > 1)
                                requireView().findViewById<Container>(R.id.list_comments).smoothScrollToPosition(2)
                            else
                                requireView().findViewById<Container>(R.id.list_comments).smoothScrollToPosition(1)

                        } else
                            requireView().findViewById<Container>(R.id.list_comments).smoothScrollToPosition(0)
                    }

                    // Show comments
                    requireView().findViewById<Container>(R.id.list_comments)?.visible()
                } else {

                    // An empty list from a notification hides the list without submitting it.
                    // Otherwise the empty list is submitted, which clears the adapter.
                    if (fromNotifications) {
                        // Hide comments
                        requireView().findViewById<Container>(R.id.list_comments)?.gone()
                    } else
                        viewAdapter.submitList(it)

                }
            }
        })

        // A refreshed post, loaded in onCreate when the screen comes from a notification, replaces
        // both this fragment's copy and the adapter's copy, so later counter edits apply to the
        // new object.
        postDetailViewModel.postLiveData.observe(viewLifecycleOwner, Observer<Post> { post ->
            this@CommentsFragment.post = post

            viewAdapter.post = post
        })



        // Each network state is handed to the adapter, whose last constructor argument calls
        // viewModel.retry().
        viewModel.networkStateLiveData?.observe(viewLifecycleOwner, Observer<NetworkState> {
            viewAdapter.networkState = it
        })

        // The pet and profile loads start every time observe() runs, which is once per view
        // creation.
        myPetsViewModel?.loadMyPets()
        profileViewModel?.loadMyProfile()


        profileViewModel?.profile?.observe(viewLifecycleOwner, Observer<Profile> { profile ->
            requireView().findViewById<TextView>(R.id.txt_switch_pet_username)?.text = profile?.username

        })
        // The switch button is refreshed only when the current pet's isBusiness is false. A
        // business pet or no current pet leaves the button as laid out.
        myPetsViewModel?.petsLiveData?.observe(viewLifecycleOwner, Observer<List<Pet>> { pets ->

            context?.let { context ->
                if (pets != null && UserUtils.getCurrentPet(context)?.isBusiness == false) {
                    refreshSwitchPetButton(pets.size)
                }
            }
        })
    }

    /**
     * Hides the bottom bar while the comments show; onPause shows it again.
     */
    override fun onResume() {
        super.onResume()

        // Hide nav bottom bar
        (activity as? MainActivity)?.let {
            it.showNavBottom = false
            it.showBottomBar(false)
        }
    }

    /////////////////////////////////////////////////////////////
    //// COMPANION
    /////////////////////////////////////////////////////////////

    override fun getContentName(): String = "comments"

    companion object {
        const val TAG = "CommentsFragment"

        /**
         * Bundle keys read in onCreate: the post as a Parcelable, two booleans and the target
         * comment id.
         */
        const val ARG_POST = "Post"

        const val ARG_FROM_PETSHOW = "FromPetShow"

        const val ARG_FROM_NOTIFICATIONS = "FromNotifications"

        const val ARG_COMMENT_ID = "commentId"
    }

}
