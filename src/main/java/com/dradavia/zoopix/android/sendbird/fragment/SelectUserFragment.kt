/*
 * Shows the current pet's chat friends in a paged list, filters it by a search query, and passes a
 * tapped friend to the hosting activity. onCreate starts an unfiltered load, onCreateView builds
 * the adapter and list, and onViewCreated wires search, pull-to-refresh and the explore button
 * before it starts observing the view model. refresh reloads with a new query and observes again,
 * and observe picks between the list, a plain empty state and an empty-search state using
 * mSearchQuery. While the fragment is resumed, a SendBird channel handler posts local
 * notifications for messages from others and for invitations.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.Member
import com.sendbird.android.SendBird
import com.sendbird.android.User
import com.sendbird.android.UserMessage
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.ChatFriend
import com.dradavia.zoopix.android.sendbird.ChatFriendsViewModel
import com.dradavia.zoopix.android.sendbird.adapter.SelectableUserListAdapter
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NotificationsUtil
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SendBirdUtil
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.clearTop
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.runOnUiThread
import timber.log.Timber

class SelectUserFragment : ZoopixFragment() {
    /**
     * Must be implemented by the hosting activity: onCreateView casts the activity to this type,
     * so a non-null host that does not implement it makes that cast throw.
     */
    interface UsersSelectedListener {
        fun onUserSelected(user: ChatFriend)
    }

    companion object {
        /**
         * Key under which the channel handler is added in onResume and removed in onPause; both
         * calls must use the same value.
         */
        private val CHANNEL_HANDLER_ID = "CHANNEL_HANDLER_SELECT_USER"
        fun newInstance(): SelectUserFragment {
            return SelectUserFragment()
        }
    }

    private lateinit var viewModel: ChatFriendsViewModel

    /**
     * Last query applied to the list. It starts empty, so the first result with no friends shows
     * the plain empty state rather than the empty-search one. The debounced search also compares
     * against it to skip a reload for unchanged text.
     */
    var mSearchQuery: String? = ""

    private var mRecyclerView: RecyclerView? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var mListAdapter: SelectableUserListAdapter? = null
    private var mListener: UsersSelectedListener? = null

    override fun getContentName(): String {
        return "add_chat"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the loaded friends live as long as the fragment does.
        viewModel = ViewModelProviders.of(this).get(ChatFriendsViewModel::class.java)
        // Loads only when there is a context and the current pet has an id; otherwise nothing is
        // fetched until a search runs refresh.
        context?.let {
            val myPet = UserUtils.getCurrentPet(it)
            myPet?.id?.let {
                viewModel.loadChatFriends(it, null)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_select_user, container, false)
        mRecyclerView = rootView.findViewById<View>(R.id.recycler_select_user) as RecyclerView
        // The adapter's callback calls retry on the view model.
        mListAdapter = SelectableUserListAdapter {
            viewModel.retry()
        }
        mListAdapter?.setOnItemSelectedListener(object: SelectableUserListAdapter.OnItemSelectedListener {
            override fun onItemSelected(user: ChatFriend) {
                AnalyticsUtils.trackCustomOpenChatEvent("add chat")
                mListener?.onUserSelected(user)
            }
        })
        // Assigned after the adapter's listener is set, but that listener reads mListener only
        // when an item is tapped, so the order does not matter.
        mListener = activity as UsersSelectedListener?
        setUpRecyclerView()
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.requireView().findViewById<SearchView>(R.id.search_text_view).setOnQueryTextListener(object: androidx.appcompat.widget.SearchView.OnQueryTextListener {
            // Debounce window in milliseconds for typed text.
            private val DELAY = 400L
            private var timer = Timer()

            // Applies the query at once. Setting mSearchQuery first means a pending debounced task
            // for the same text sees no change and skips a second load.
            override fun onQueryTextSubmit(query: String?): Boolean {
                mSearchQuery = query
                if (query != null) {
                    AnalyticsUtils.trackCustomSearchChatFriendsEvent(query)
                }
                refresh(query)
                (this@SelectUserFragment.requireView().findViewById<SearchView?>(R.id.search_text_view)?.findViewById<View>(R.id.search_close_btn) as? ImageView)?.apply {
                    isEnabled = true
                    visible()
                }
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Cancels the pending search so only the last change within 400 ms runs. A
                // cancelled java.util.Timer cannot schedule again, so a new one replaces it.
                timer.cancel()
                timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        try {
                            // TimerTask runs on the timer's own thread, so the view and view-model
                            // work is posted to the main thread. Example: typing "ca" then "cat"
                            // within 400 ms runs only the "cat" task, and it reloads only if
                            // mSearchQuery is not already "cat".
                            context?.runOnUiThread {
                                if (view != null && mSearchQuery != newText) {
                                    mSearchQuery = newText
                                    if (newText != null) {
                                        AnalyticsUtils.trackCustomSearchChatFriendsEvent(newText)
                                    }
                                    refresh(newText)
                                }
                            }
                        } catch (e: Exception) {
                            // Logs only when at least one Timber tree is planted.
                            if (timber.log.Timber.treeCount() > 0) {
                                timber.log.Timber.e(e, e.message.toString())
                            }
                        }
                    }
                }, DELAY)
                (this@SelectUserFragment.requireView().findViewById<SearchView?>(R.id.search_text_view)?.findViewById<View>(R.id.search_close_btn) as? ImageView)?.apply {
                    isEnabled = true
                    visible()
                }
                return true
            }
        })


        this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search_friends).setOnRefreshListener {
            // Invalidates the data source; the spinner is cleared in observe when the next list
            // arrives.
            viewModel.invalidateDataSource()
        }

        this.requireView().findViewById<Button>(R.id.btn_find_animals).setOnClickListener {
            context?.let {
                // Opens MainActivity with the extra OPEN_EXPLORE set to true and clear-top flags,
                // then finishes the host activity.
                val mainActivity = it.intentFor<MainActivity>("OPEN_EXPLORE" to true).clearTop()
                it.startActivity(mainActivity)
            }
            activity?.finish()
        }

        observe()
    }



    override fun onResume() {
        super.onResume()
        // The handler is active only between onResume and onPause.
        SendBird.addChannelHandler(
            CHANNEL_HANDLER_ID,
            object : SendBird.ChannelHandler() {
                override fun onReadReceiptUpdated(channel: GroupChannel?) {}
                override fun onTypingStatusUpdated(channel: GroupChannel?) {}

                // Only UserMessage and FileMessage sent by someone other than the stored user id
                // get through; own messages and other message types return early. The unread flag
                // is set even when no notification is shown.
                override fun onMessageReceived(baseChannel: BaseChannel, baseMessage: BaseMessage) {
                    context?.let { context ->
                        if (baseMessage is UserMessage){
                            if (baseMessage.sender.userId == PreferenceUtils.getUserId()){
                                return
                            }
                        } else if (baseMessage is FileMessage){
                            if (baseMessage.sender.userId == PreferenceUtils.getUserId()){
                                return
                            }
                        } else {
                            return
                        }
                        Timber.d(">>>>>>>>> message received")
                        PreferenceUtils.setHasUnreadMessages(true)
                        // A notification is posted only for group channels whose push trigger
                        // option is not OFF.
                        if (baseChannel is GroupChannel && baseChannel.myPushTriggerOption != GroupChannel.PushTriggerOption.OFF){
                            val otherPet = SendBirdUtil.getOtherPetFromChannel(context, baseChannel)
                            val messageString = when(baseMessage) {
                                is UserMessage -> baseMessage.message
                                is FileMessage -> getString(R.string.new_file_message, baseMessage.name)
                                else -> getString(R.string.new_message)
                            }
                            NotificationsUtil.sendMessageNotification(context, messageString, otherPet?.username, baseChannel.url)
                        }
                    }
                }

                // Acts only when the current user's state in the channel is INVITED; if no other
                // member is found, nothing happens.
                override fun onUserReceivedInvitation(channel: GroupChannel, inviter: User, invitees: List<User?>) {
                    // Invitations from members the current user has blocked are declined
                    if (channel.myMemberState == Member.MemberState.INVITED) {
                        context?.let { context ->
                            val otherMember = SendBirdUtil.getOtherMemberFromChannel(context, channel)
                            if (otherMember != null){
                                if (!otherMember.isBlockedByMe) {
                                    Timber.d(">>> User received invitation")
                                    val otherPet = SendBirdUtil.getOtherPetFromChannel(context, channel)
                                    val myPet = SendBirdUtil.getMyPetFromChannel(context, channel)
                                    // The text names the other pet and this user's pet; tapping
                                    // context is the channel URL.
                                    NotificationsUtil.sendMessageNotification(context, getString(R.string.someone_wants_to_send_message, otherPet?.username, myPet?.username),otherPet?.username, channel.url)
                                } else {
                                    channel.declineInvitation { e -> }
                                }
                            }
                        }
                    }
                }
            })
    }

    override fun onPause() {
        super.onPause()
        // After removal, no notifications are posted from this fragment while it is paused.
        SendBird.removeChannelHandler(CHANNEL_HANDLER_ID)
    }

    /**
     * Does nothing, not even showing the searching indicator, when there is no context or the
     * current pet has no id.
     */
    fun refresh(searchText: String?) {
        context?.let {
            val myPet = UserUtils.getCurrentPet(it)
            myPet?.id?.let {
                this.requireView().findViewById<TextView>(R.id.txt_searching_indicator).visible()

                // An empty string becomes null, so clearing the box loads the same unfiltered list
                // as onCreate; a space " " is passed through as is.
                val search:String? = if (searchText != null && searchText.isEmpty()) {
                    null
                } else {
                    searchText
                }

                viewModel.loadChatFriends(it, search)
                // Observes again after each load so the view model's current chatFriendsLiveData
                // drives the UI.
                observe()
            }
        }
    }

    private fun observe(){
        // Every emission hides the searching indicator, stops the refresh spinner and clears the
        // adapter before the new list is submitted.
        viewModel.chatFriendsLiveData.observe(viewLifecycleOwner, Observer<PagedList<ChatFriend>> {
            this.requireView().findViewById<TextView?>(R.id.txt_searching_indicator)?.gone()
            this.requireView().findViewById<SwipeRefreshLayout?>(R.id.swipe_search_friends)?.isRefreshing = false
            mListAdapter?.submitList(null)
            if (it != null && it.size > 0) {
                this.requireView().findViewById<Toolbar?>(R.id.search_friends_toolbar)?.visible()
                this.requireView().findViewById<LinearLayout?>(R.id.list_container)?.visible()
                this.requireView().findViewById<LinearLayout?>(R.id.user_list_empty)?.gone()
                this.requireView().findViewById<TextView?>(R.id.user_list_empty_search)?.gone()
                mListAdapter?.submitList(it)
            } else {
                // Picks the empty state by query. Example: a query "zz" with no matches shows
                // user_list_empty_search, while a null or "" query shows user_list_empty.
                if (mSearchQuery?.isNotEmpty() == true) {
                    this.requireView().findViewById<LinearLayout?>(R.id.list_container)?.gone()
                    this.requireView().findViewById<LinearLayout?>(R.id.user_list_empty)?.gone()
                    this.requireView().findViewById<TextView?>(R.id.user_list_empty_search)?.visible()
                } else {
                    this.requireView().findViewById<LinearLayout?>(R.id.list_container)?.gone()
                    this.requireView().findViewById<TextView?>(R.id.user_list_empty_search)?.gone()
                    this.requireView().findViewById<LinearLayout?>(R.id.user_list_empty)?.visible()
                }
            }
        })

        // The network state LiveData may be null, in which case nothing is observed; each state is
        // forwarded to the adapter.
        viewModel.networkStateLiveData?.observe(viewLifecycleOwner, Observer<NetworkState> {
            mListAdapter?.setNetworkState(it)
        })
    }

    private fun setUpRecyclerView() {
        // Runs only while an activity is attached, since the layout manager and divider need it as
        // context; the divider is vertical, one between rows.
        activity?.let {
            mLayoutManager = LinearLayoutManager(it)
            mRecyclerView?.layoutManager = mLayoutManager
            mRecyclerView?.adapter = mListAdapter
            mRecyclerView?.addItemDecoration(DividerItemDecoration(it, DividerItemDecoration.VERTICAL))
        }
    }
}
