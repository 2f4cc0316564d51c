/*
 * Shows the signed-in user's joined group chats and a single pending chat invitation in a
 * searchable, swipe-to-refresh list, and routes taps to chat, chat-creation, request-list and info
 * screens. onCreate connects to SendBird when no connection is open or in progress, and onResume
 * sets up the sync manager and registers a channel handler that onPause removes again under the
 * same ID. refreshChannelList rebuilds a ChannelCollection of joined channels, and
 * fetchNextRequest rebuilds a second collection of invited channels; each collection reports to a
 * handler object built around this fragment. The shared state is lastQuery, preference flags for
 * messages and requests, and share-link values in an activity-scoped view model. Arguments from
 * the newInstance overloads decide whether chat creation opens by itself when the view is first
 * built.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ImageSpan
import android.transition.Slide
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelListQuery
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.syncmanager.ChannelCollection
import com.sendbird.syncmanager.SendBirdSyncManager
import com.sendbird.syncmanager.handler.ChannelCollectionHandler
import com.sendbird.syncmanager.handler.CompletionHandler
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.sendbird.activity.CreateGroupChannelActivity
import com.dradavia.zoopix.android.sendbird.activity.GroupChannelActivity
import com.dradavia.zoopix.android.sendbird.adapter.GroupChannelListAdapter
import com.dradavia.zoopix.android.sendbird.model.SendBirdPet
import com.dradavia.zoopix.android.sendbird.util.ConnectionManager
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SendBirdUtil
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.ZooChatViewModel

import java.util.regex.Pattern

import org.jetbrains.anko.runOnUiThread

import timber.log.Timber

class GroupChannelListFragment : ZoopixFragment() {

    /**
     * Link passed in through EXTRA_SHARED_LINK; null when the fragment was not opened to share
     * something.
     */
    private var sharedLink: String? = null
    /**
     * Scoped to the host activity in onCreate, so other fragments of the same activity see the
     * same share-link values.
     */
    private var zooChatViewModel : ZooChatViewModel? = null

    // UI
    private var mRecyclerView: RecyclerView? = null
    internal var mLayoutManager: LinearLayoutManager? = null
    internal var mSwipeRefresh: SwipeRefreshLayout? = null
    internal var mChannelListAdapter: GroupChannelListAdapter? = null
    /**
     * Last search text, read by refresh() when no query is given and by fetchNextRequest as the
     * invitation name filter; it starts as the empty string.
     */
    internal var lastQuery: String? = ""

    // Channel loading
    internal var mChannelCollection: ChannelCollection? = null
    /**
     * Created once with this fragment and reused for every new joined-channel collection built in
     * refreshChannelList.
     */
    private var mChannelCollectionHandler: ChannelCollectionHandler = ChannelCollectionEventHandler(this)
    private var mChannelRequestCollection: ChannelCollection? = null
    /**
     * Reused for every single-invitation collection built in fetchNextRequest.
     */
    private var mChannelRequestCollectionHandler: ChannelCollectionHandler = ChannelRequestCollectionEventHandler(this)

    // Flag to handle intent from other activities
    private var extraPetHandled = false
    /**
     * These flags live on the instance, so a second onCreateView on the same fragment does not
     * launch chat creation again.
     */
    private var extraSharedLinkHandled = false

    /**
     * Opens chat creation in share mode only when the view model explicitly holds false for
     * shareLinkHandled and a link exists. A missing view model or value counts as handled, so the
     * default is the plain new-chat request.
     */
    private val addAChatListener = {
        val intent = Intent(context, CreateGroupChannelActivity::class.java)
        val shareHandled : Boolean = zooChatViewModel?.shareLinkHandled?.value ?: true
        if (!shareHandled && sharedLink != null) {
            intent.putExtra(CreateGroupChannelActivity.EXTRA_IS_SHARING, true)
            startActivityForResult(intent, INTENT_REQUEST_SHARE)
        }
        else {
            startActivityForResult(intent, INTENT_REQUEST_NEW_GROUP_CHANNEL)
        }
    }

    override fun getContentName() = "chat_list"

    /**
     * The view model has to be fetched before the link is posted, or linkToShare would never
     * receive it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let {
            zooChatViewModel = ViewModelProviders.of(it)[ZooChatViewModel::class.java]
        }

        sharedLink = arguments?.getString(EXTRA_SHARED_LINK)
        zooChatViewModel?.linkToShare?.postValue(sharedLink)
        // Connecting is skipped while the state is OPEN or CONNECTING, so two connection attempts
        // never overlap. Any other state shows the activity's progress indicator and starts a
        // connect that reports to ConnectToSendBirdCallback.
        if (SendBird.getConnectionState() != SendBird.ConnectionState.OPEN
                && SendBird.getConnectionState() != SendBird.ConnectionState.CONNECTING) {
            (activity as? GroupChannelActivity)?.showProgress(true)
            // The treeCount guard skips building log messages when no Timber tree is planted.
            if (Timber.treeCount() > 0) Timber.d(">>> GroupChannelActivity sharing link chat not connected. Connecting..")
            activity?.let {
                val callback = ConnectToSendBirdCallback(it, this)
                SendBirdUtil.connectToSendBird(it) { result -> callback(result) }
            }
        }
        else {
            if (Timber.treeCount() > 0) Timber.d(">>> GroupChannelActivity sharing link chat connected.")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (Timber.treeCount() > 0) Timber.d(">>> LIFECYCLE - GroupChannelListFragment onCreateView()")

        val rootView = inflater.inflate(R.layout.fragment_group_channel_list, container, false)

        // Keeps this instance, together with its handled flags and lastQuery, across configuration
        // changes of the host activity.
        retainInstance = true
        updateActionBarTitle()

        // The add-chat, info, block and unblock buttons belong to the activity's toolbar, so this
        // list screen sets their visibility and icon each time its view is built.
        activity?.findViewById<ImageView>(R.id.img_add_chat_button)?.let {
            it.visible()
        }

        activity?.findViewById<ImageButton>(R.id.img_info_chat)?.let {
            it.visible()
        }

        activity?.findViewById<ImageView>(R.id.img_add_chat_button)?.let {
            it.setImageDrawable(AppCompatResources.getDrawable(context as AppCompatActivity, R.drawable.ic_addchat))
        }

        activity?.findViewById<ImageView>(R.id.img_block_user)?.let {
            it.gone()
        }

        activity?.findViewById<ImageView>(R.id.img_unblock_user)?.let {
            it.gone()
        }

        mRecyclerView = rootView.findViewById(R.id.recycler_group_channel_list) as RecyclerView
        mSwipeRefresh = rootView.findViewById(R.id.swipe_layout_group_channel_list) as SwipeRefreshLayout

        // A pull-to-refresh calls refresh() with no argument, so the list reloads with the current
        // lastQuery.
        mSwipeRefresh?.setOnRefreshListener { refresh() }

        mChannelListAdapter = GroupChannelListAdapter()

        setUpRecyclerView()
        // Called after setUpRecyclerView, which has already attached this same adapter to the
        // list.
        setUpChannelListAdapter()

        // Posting false to shareLinkHandled makes the toolbar add-chat button keep using share
        // mode until something marks the link as handled.
        if (!extraSharedLinkHandled) {
            extraSharedLinkHandled = true
            if (sharedLink != null) {
                zooChatViewModel?.shareLinkHandled?.postValue(false)
                val intent = Intent(context, CreateGroupChannelActivity::class.java)
                intent.putExtra(CreateGroupChannelActivity.EXTRA_IS_SHARING, true)
                startActivityForResult(intent, INTENT_REQUEST_SHARE)
            }
        }

        // If started with another pet, open the chat creation screen for that pet
        if (!extraPetHandled) {
            extraPetHandled = true
            // Set only by newInstance(Pet); the pet is forwarded to chat creation, and its result
            // returns through the new-channel request code.
            val petToMessageId: Pet? = arguments?.getParcelable(EXTRA_OTHER_PET)
            if (petToMessageId != null) {
                val intent = Intent(context, CreateGroupChannelActivity::class.java)
                intent.putExtra(EXTRA_OTHER_PET, petToMessageId)
                startActivityForResult(intent, INTENT_REQUEST_NEW_GROUP_CHANNEL)
            }
        }

        return rootView
    }

    private fun updateActionBarTitle() {
        (activity as? GroupChannelActivity)?.setActionBarTitle(resources.getString(R.string.zoochat))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (Timber.treeCount() > 0) Timber.d(">>> LIFECYCLE - GroupChannelListFragment onViewCreated()")
        super.onViewCreated(view, savedInstanceState)

        activity?.findViewById<ImageView>(R.id.img_add_chat_button)?.let {
            it.setOnClickListener {
                AnalyticsUtils.trackCustomEvent("add chat")
                addAChatListener()
            }
        }

        activity?.findViewById<ImageButton>(R.id.img_info_chat)?.let {
            it.setOnClickListener {
                showChatInfo()
            }
        }

        // The close button reads the SearchView again on each click. With text present,
        // setQuery(null, true) clears and submits the empty query; with no text, it only drops
        // focus.
        requireView().findViewById<SearchView>(R.id.search_text_view).setOnQueryTextListener(FragmentQueryListener(this))
        (requireView().findViewById<SearchView>(R.id.search_text_view).findViewById(R.id.search_close_btn) as ImageView).let {
            it.isEnabled = true
            it.visible()
            it.setOnClickListener {
                if (requireView().findViewById<SearchView>(R.id.search_text_view).query != null && requireView().findViewById<SearchView>(R.id.search_text_view).query.isNotEmpty()) {
                    requireView().findViewById<SearchView>(R.id.search_text_view).setQuery(null, true)
                }
                else {
                    requireView().findViewById<SearchView>(R.id.search_text_view).clearFocus()
                }
            }
        }
    }

    /**
     * The sync manager is set up again on every resume with the stored user ID. What follows is
     * left to ResumeCompletionHandler, which gets the activity, this fragment and the ID.
     */
    override fun onResume() {
        if (Timber.treeCount() > 0) Timber.d(">>> LIFECYCLE - GroupChannelListFragment onResume()")

        val userId = PreferenceUtils.getUserId()

        // Set up the sync manager with the userId and a completion handler, and reload the data
        activity?.let {
            SendBirdSyncManager.setup(it.applicationContext, userId, ResumeCompletionHandler(it, this, userId))
        }

        // Add the channel handler to listen to channel events
        SendBird.addChannelHandler(CHANNEL_HANDLER_ID, ResumeChannelHandler(this))

        // The channel handler added here is removed in onPause under the same CHANNEL_HANDLER_ID,
        // so at most one of these handlers is registered at a time.
        super.onResume()
    }

    /**
     * Each collection's handler is detached before the collection is removed, so no callback
     * reaches the fragment while it is paused. Both collections are rebuilt only by a later
     * refresh or request fetch.
     */
    override fun onPause() {
        if (Timber.treeCount() > 0) Timber.d(">>> LIFECYCLE - GroupChannelListFragment onPause()")

        ConnectionManager.removeConnectionManagementHandler(CONNECTION_HANDLER_ID)
        SendBird.removeChannelHandler(CHANNEL_HANDLER_ID)

        mChannelCollection?.setCollectionHandler(null)
        mChannelCollection?.remove()

        mChannelRequestCollection?.setCollectionHandler(null)
        mChannelRequestCollection?.remove()

        super.onPause()
    }

    /**
     * Both request codes open the new channel when the result is OK and carries a URL extra. Only
     * a cancelled share restores the toolbar title, because the share flow may have changed it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == INTENT_REQUEST_NEW_GROUP_CHANNEL) {
            if (resultCode == Activity.RESULT_OK) {
                data?.getStringExtra(CreateGroupChannelActivity.EXTRA_NEW_CHANNEL_URL)?.let { channelUrl ->
                    enterGroupChannel(channelUrl)
                }
            }
            else {
                if (Timber.treeCount() > 0) Timber.d(">>> GroupChannelListFragment - resultCode not RESULT_OK")
            }
        }
        else if (requestCode == INTENT_REQUEST_SHARE) {
            if (resultCode == Activity.RESULT_OK) {
                data?.getStringExtra(CreateGroupChannelActivity.EXTRA_NEW_CHANNEL_URL)?.let { channelUrl ->
                    enterGroupChannel(channelUrl)
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                updateActionBarTitle()
            }
            else {
                if (Timber.treeCount() > 0) Timber.d(">>> GroupChannelListFragment - share intent resultCode is not RESULT_OK nor RESULT_CANCELED")
            }
        }
    }

    private fun setUpRecyclerView() {
        mLayoutManager = LinearLayoutManager(context)
        mRecyclerView?.layoutManager = mLayoutManager
        mRecyclerView?.adapter = mChannelListAdapter
        // The scroll listener is built around this fragment, so it can reach the layout manager
        // and channel collection fields.
        mRecyclerView?.addOnScrollListener(GroupChannelListScrollListener(this))
    }

    private fun setUpChannelListAdapter() {
        // A row tap records an analytics event and then opens that channel's chat screen.
        mChannelListAdapter?.setOnItemClickListener(object : GroupChannelListAdapter.OnItemClickListener {
            override fun onItemClick(channel: GroupChannel) {
                AnalyticsUtils.trackCustomOpenChatEvent("chat list")
                enterGroupChannel(channel)
            }
        })

        // If the user long-clicks the channel list item, show the chat options dialog
        mChannelListAdapter?.setOnItemLongClickListener(object : GroupChannelListAdapter.OnItemLongClickListener {
            override fun onItemLongClick(channel: GroupChannel, position: Int) {
                showChannelOptionsDialog(channel, position)
            }
        })

        // Set this handler to be notified when the user accepts a chat request
        mChannelListAdapter?.setAcceptRequestListener(ChannelAcceptLambda(this))

        // Set this handler to be notified when the user rejects a chat request
        mChannelListAdapter?.setRejectRequestListener(DeclineInvitationLambda(this))

        // The request list replaces this screen in the same container and is added to the back
        // stack, so Back returns here.
        mChannelListAdapter?.setViewMoreRequestsListener {
            AnalyticsUtils.trackCustomChatRequestsEvent("chat list","open")
            val fragment = ChatRequestListFragment.newInstance()
            fragmentManager
                    ?.beginTransaction()
                    ?.replace(R.id.container_group_channel, fragment)
                    ?.addToBackStack(null)
                    ?.commit()
        }

        // Scrolls back to the top so that a channel moved to the first row stays in sight.
        mChannelListAdapter?.setOnItemMovedToTopListener {
            requireView().findViewById<RecyclerView>(R.id.recycler_group_channel_list)?.smoothScrollToPosition(0)
        }

        // The accept, reject and request long-click listeners are separate objects that each hold
        // this fragment.
        mChannelListAdapter?.setMItemRequestLongClickListener(ChatRequestOptionsLambda(this))
    }

    /**
     * Both ALL and DEFAULT count as notifications on, so the second entry reads mute; any other
     * option offers unmute. The final list is clear chat, mute or unmute, report user, report a
     * problem, at indexes 0 to 3.
     */
    private fun showChannelOptionsDialog(channel: GroupChannel, position: Int) {
        AnalyticsUtils.trackCustomEvent("long press chat row")
        var optionsArray = arrayOf<String>()
        val pushNotificationsOn: Boolean = channel.myPushTriggerOption == GroupChannel.PushTriggerOption.ALL || channel.myPushTriggerOption == GroupChannel.PushTriggerOption.DEFAULT

        if (pushNotificationsOn) {
            optionsArray = arrayOf(getString(R.string.clear_chat), getString(R.string.mute))
        }
        else {
            optionsArray = arrayOf(getString(R.string.clear_chat), getString(R.string.unmute))
        }

        val activity: FragmentActivity? = activity

        if (activity != null) {
            activity.let {

                val otherPet: SendBirdPet? = SendBirdUtil.getOtherPetFromChannel(it, channel)

                // The dialog is built only when the other pet in the channel can be found;
                // otherwise a long press shows nothing.
                if (otherPet != null) {
                    optionsArray += arrayOf(getString(R.string.profile_options_report_user)) + arrayOf(getString(R.string.profile_options_report_a_problem))

                    val builder = AlertDialog.Builder(it)
                    builder.setTitle(getString(R.string.chat_options))
                            .setItems(optionsArray, ChannelOptionsClickListener(otherPet, activity, this, channel, optionsArray, pushNotificationsOn, position))

                    builder.create().show()
                }
            }
        }
    }

    /**
     * true maps to ALL and false to OFF. On success, only the changed row is redrawn at position.
     */
    internal fun setChannelPushPreferences(channel: GroupChannel, pushEnabled: Boolean, position: Int) {
        channel.setMyPushTriggerOption(if (pushEnabled) GroupChannel.PushTriggerOption.ALL else GroupChannel.PushTriggerOption.OFF, object : GroupChannel.GroupChannelSetMyPushTriggerOptionHandler {
            override fun onResult(e: SendBirdException?) {
                if (e != null) {
                    // After the toast, return leaves onResult, so the row is not redrawn. If the
                    // context is already gone, control reaches the redraw below instead.
                    context?.let {
                        Toast.makeText(it, getString(R.string.error_unexpected), Toast.LENGTH_LONG).show()
                        return
                    }
                }

                mChannelListAdapter?.notifyItemChanged(position)
            }
        })
    }

    internal fun enterGroupChannel(channel: GroupChannel) {
        val channelUrl = channel.url
        enterGroupChannel(channelUrl)
    }

    /**
     * Swaps this list for the chat screen in the shared container and adds it to the back stack.
     * If fragmentManager is null, nothing happens.
     */
    private fun enterGroupChannel(channelUrl: String) {
        val fragment = GroupChatFragment.newInstance(channelUrl)
        fragmentManager
                ?.beginTransaction()
                ?.replace(R.id.container_group_channel, fragment)
                ?.addToBackStack(null)
                ?.commit()
    }

    /**
     * An explicit query wins; null falls back to lastQuery. Example: a swipe with lastQuery ""
     * passes "", which matches neither search branch of refreshChannelList. A null lastQuery would
     * instead trigger the stored no-messages check.
     */
    internal fun refresh(query: String? = null) {
        refreshChannelList(query ?: lastQuery)
    }

    /**
     * The count request runs alongside the rest of this method, so the empty-chat view may appear
     * after the fetch below has already started.
     */
    private fun refreshChannelList(searchTerm: String? = null) {

        // Counts joined and invited channels together. Only a successful zero count changes state
        // here.
        SendBird.getGroupChannelCount(GroupChannelListQuery.MemberStateFilter.ALL, object : GroupChannel.GroupChannelChannelCountHandler {
            override fun onResult(count: Int, e: SendBirdException?) {
                if (e == null && count == 0) {
                    PreferenceUtils.setHasMessages(false)
                    showEmptyChat()
                }
            }
        })

        // The previous collection is removed and the adapter emptied before a new collection is
        // built, so rows from an earlier query are not mixed in.
        mChannelCollection?.remove()
        mChannelListAdapter?.clearChannelList()

        // Only joined channels, up to CHANNEL_LIST_LIMIT (15) per fetch; includeEmpty keeps
        // channels that have no messages yet. Invitations are loaded separately by
        // fetchNextRequest.
        val channelListQuery = GroupChannel.createMyGroupChannelListQuery().apply {
            includeEmpty = true
            limit = CHANNEL_LIST_LIMIT
            memberStateFilter = GroupChannelListQuery.MemberStateFilter.JOINED
        }

        if (!searchTerm.isNullOrEmpty()) {
            channelListQuery.setChannelNameContainsFilter(searchTerm)
        }

        mChannelCollection = ChannelCollection(channelListQuery)
        mChannelCollection?.setCollectionHandler(mChannelCollectionHandler)

        if (Timber.treeCount() > 0) Timber.d(">>> --- FETCH ---")

        // A non-empty search term hides both the list and the general empty layout, then shows the
        // empty-search container with instructions.
        if (searchTerm != null) {
            if (searchTerm.isNotEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.recycler_group_channel_list)?.let {
                    it.gone()
                }

                requireView().findViewById<LinearLayout>(R.id.linear_empty_chat_list)?.let {
                    it.gone()
                }

                val ctx = context
                if (ctx is Context) {
                    requireView().findViewById<TextView>(R.id.txt_to_start_a_zoochat)?.let { txtView ->
                        val originalText = getString(R.string.to_start_a_zoochat)
                        val spannableText = SpannableString(originalText)
                        // Each ":addchat:" marker in the instruction text is covered by an inline
                        // image of the add-chat icon.
                        val p = Pattern.compile(":addchat:")
                        val m = p.matcher(originalText)

                        // ascent() is negative, so it is negated and scaled by 1.25. Example: an
                        // ascent of -20 px gives a 25 px square icon.
                        val buttonSize = -(requireView().findViewById<TextView>(R.id.txt_to_start_a_zoochat).paint.ascent() * 1.25).toInt()
                        var addChatImageScaled: Bitmap? = null

                        while (m.find()) {
                            // Only the first match decodes and scales the drawable; every later
                            // match reuses the same scaled bitmap.
                            if (addChatImageScaled == null) {
                                val addChatImage: Bitmap = ImageUtils.getBitmap(ctx, R.drawable.ic_addchat)
                                addChatImageScaled = Bitmap.createScaledBitmap(addChatImage, buttonSize, buttonSize, true)
                                // Only the scaled copy goes into the spans, so the full-size
                                // decoded bitmap is released right away.
                                addChatImage.recycle()
                            }

                            if (addChatImageScaled != null) {
                                val addChatImageSpan = ImageSpan(ctx, addChatImageScaled)
                                spannableText.setSpan(addChatImageSpan, m.start(), m.end(), 0)
                            }
                        }

                        requireView().findViewById<TextView>(R.id.txt_to_start_a_zoochat)?.text = spannableText

                        requireView().findViewById<ConstraintLayout>(R.id.empty_search_container).also { layout -> layout?.visible()
                        }
                    }
                }
            }
        }
        else {
            // Only a null search term reaches here. The stored flag decides whether the empty
            // state shows before the fetch results arrive.
            if (!PreferenceUtils.getHasMessages()) {
                showEmptyChat()
            }
        }

        mChannelCollection?.fetch(object : CompletionHandler {
            override fun onCompleted(e: SendBirdException?) {
                // The spinner is handed to RefreshChannelListLambda on the UI thread only while a
                // refresh is in progress, whether or not the fetch failed.
                if (mSwipeRefresh != null && mSwipeRefresh!!.isRefreshing) {
                    context?.run { runOnUiThread(RefreshChannelListLambda(mSwipeRefresh!!)) }
                }
            }
        })

        // The invitation collection is rebuilt on every refresh, using lastQuery as its name
        // filter.
        fetchNextRequest()
    }

    /**
     * Hides the list, the search-results container and the search field itself, then shows the
     * empty-chat layout. Its find-friends button runs the same share-or-create logic as the
     * toolbar add-chat button.
     */
    internal fun showEmptyChat() {
        requireView().findViewById<RecyclerView>(R.id.recycler_group_channel_list)?.let {
            it.gone()
        }

        requireView().findViewById<ConstraintLayout>(R.id.empty_search_container)?.let {
            it.gone()
        }

        requireView().findViewById<LinearLayout>(R.id.linear_empty_chat_list)?.let {
            it.visible()
        }

        requireView().findViewById<SearchView>(R.id.search_text_view)?.let {
            it.gone()
        }

        requireView().findViewById<Button>(R.id.btn_find_friends_to_chat)?.let { button ->
            button.setOnClickListener {
                addAChatListener()
            }
        }
    }

    /**
     * Counts invited channels first, then rebuilds the request collection inside that callback.
     * Example: a count of 3 stores true for many requests, while 1 or 0 stores false. The count
     * runs even when it fails, because the error is not checked.
     */
    internal fun fetchNextRequest() {
        SendBird.getGroupChannelCount(GroupChannelListQuery.MemberStateFilter.INVITED, object : GroupChannel.GroupChannelChannelCountHandler {
            override fun onResult(count: Int, e: SendBirdException?) {
                PreferenceUtils.setHasManyRequests(count > 1)

                mChannelRequestCollection?.remove()

                // limit 1 with LATEST_LAST_MESSAGE fetches only the invitation whose last message
                // is newest.
                val channelListQuery = GroupChannel.createMyGroupChannelListQuery().apply {
                    includeEmpty = true
                    limit = 1
                    memberStateFilter = GroupChannelListQuery.MemberStateFilter.INVITED
                    setChannelNameContainsFilter(lastQuery)
                    order = GroupChannelListQuery.Order.LATEST_LAST_MESSAGE
                }

                mChannelRequestCollection = ChannelCollection(channelListQuery)
                mChannelRequestCollection?.setCollectionHandler(mChannelRequestCollectionHandler)
                mChannelRequestCollection?.fetch(FetchNextRequestCompletionHandler)
            }
        })
    }

    internal fun clearChannelHistoryForCurrentUser(channel: GroupChannel) {
        // Resets the chat history only for the current user; success has no visible effect here,
        // and only a failure shows a toast.
        channel.resetMyHistory(object : GroupChannel.GroupChannelResetMyHistoryHandler {
            override fun onResult(e: SendBirdException?) {
                if (e != null) {
                    // Something went wrong clearing the chat history
                    context?.let { Toast.makeText(it, getString(R.string.error_unexpected), Toast.LENGTH_LONG).show() }
                    return
                }
            }
        })
    }

    private fun showChatInfo() {
        val fragment = ChatInfoFragment.newInstance()
        // The info screen slides in over 300 ms and replaces this list, with Back returning here.
        val slide = Slide()
        slide.duration = 300
        fragment.enterTransition = slide

        fragmentManager
                ?.beginTransaction()
                ?.replace(R.id.container_group_channel, fragment)
                ?.addToBackStack(null)
                ?.commit()
    }

    /**
     * The two request codes tell results apart in onActivityResult. The handler IDs must match
     * between registration and the removals in onPause.
     */
    companion object {
        const val EXTRA_GROUP_CHANNEL_URL = "GROUP_CHANNEL_URL"
        const val EXTRA_OTHER_PET = "OTHER_PET"
        const val EXTRA_SHARED_LINK = "SHARED_LINK"
        const val EXTRA_FROM_PUSH_NOTIFICATION = "FROM PUSH NOTIFICATION"

        private var INTENT_REQUEST_NEW_GROUP_CHANNEL = 302
        private var INTENT_REQUEST_SHARE = 303
        private var CHANNEL_LIST_LIMIT = 15
        internal var CONNECTION_HANDLER_ID = "CONNECTION_HANDLER_GROUP_CHANNEL_LIST"
        private var CHANNEL_HANDLER_ID = "CHANNEL_HANDLER_GROUP_CHANNEL_LIST"

        fun newInstance(): GroupChannelListFragment {
            return GroupChannelListFragment()
        }

        /**
         * The pet is read in onCreateView and forwarded to chat creation once per instance.
         */
        fun newInstance(petToChat: Pet): GroupChannelListFragment {
            val fragment = GroupChannelListFragment()
            val bundle = Bundle().apply { putParcelable(EXTRA_OTHER_PET, petToChat) }
            fragment.let { it.arguments = bundle }
            return fragment
        }

        /**
         * The link is read in onCreate, posted to the view model, and opens chat creation in share
         * mode from onCreateView.
         */
        fun newInstance(sharedLink: String): GroupChannelListFragment {
            val fragment = GroupChannelListFragment()
            val bundle = Bundle().apply { putString(EXTRA_SHARED_LINK, sharedLink) }
            fragment.let { it.arguments = bundle }
            return fragment
        }
    }
}
