/*
 * Shows and runs the conversation of one group channel. onCreate reads the channel URL and the
 * view models, onCreateView wires the reversed list and its adapter, and onViewCreated hooks up
 * input, upload and the share preview before it starts loading the MessageCollection. Callback
 * objects built here with a reference to the fragment call back into its internal methods, such as
 * checkMemberState, refreshTypingStatus, refresh and setMessageInputBlocked. They share mChannel,
 * mMessageCollection and mChatAdapter, and most methods do nothing until the channel has been
 * loaded. onResume registers the connection and channel handlers, onPause removes them, and
 * onDestroy detaches and removes the collection.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.Member
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.android.UserMessage
import com.sendbird.syncmanager.MessageCollection
import com.sendbird.syncmanager.MessageFilter
import com.sendbird.syncmanager.SendBirdSyncManager
import com.sendbird.syncmanager.handler.MessageCollectionHandler
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.PetsStatus
import com.dradavia.zoopix.android.sendbird.activity.GroupChannelActivity
import com.dradavia.zoopix.android.sendbird.adapter.GroupChatAdapter
import com.dradavia.zoopix.android.sendbird.util.ConnectionManager
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SendBirdUtil
import com.dradavia.zoopix.android.view.ZoopixApplication
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment
import com.dradavia.zoopix.android.view.viewmodel.ChatViewModel
import com.dradavia.zoopix.android.view.viewmodel.ZooChatViewModel

import java.io.File

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.doAsync

/**
 * The conversation of one group channel. Messages come from a sync-manager MessageCollection
 * (newest first, so the list is laid out reversed); an invited member sees the pending
 * invitation instead of the chat. A link shared into ZooChat is shown as a preview and sent with
 * the send button.
 */
class GroupChatFragment : ZoopixFragment() {

    /**
     * Page size of each message fetch.
     */
    val MESSAGES_FETCH_LIMIT = 30

    /**
     * Scoped to the activity, so the link to share and its handled flag are the ones other screens
     * of the same activity see; it stays null if onCreate runs without an activity.
     */
    internal var zooChatViewModel: ZooChatViewModel? = null
    /**
     * Scoped to this fragment: checkMemberState loads its isChatEnabled, and onViewCreated
     * observes it.
     */
    private var chatViewModel: ChatViewModel? = null

    // UI
    internal var mRecyclerView: RecyclerView? = null
    /**
     * Built with reverseLayout in setUpRecyclerView; its last visible position drives paging in
     * the scroll listener.
     */
    internal var mLayoutManager: LinearLayoutManager? = null
    /**
     * Created in onCreateView before setUpRecyclerView attaches it; MyTask adds each sent message
     * to its front.
     */
    internal var mChatAdapter: GroupChatAdapter? = null
    internal var mMessageEditText: EditText? = null
    internal var mMessageSendButton: Button? = null
    /**
     * Null when there is no context or the service is not an InputMethodManager.
     */
    internal var mIMM: InputMethodManager? = null

    // Channel and messages
    internal var mChannelUrl: String = ""
    /**
     * Null until loaded; the typing callback replaces it with the channel object from the event,
     * so isTyping reads current state.
     */
    internal var mChannel: GroupChannel? = null
    /**
     * Removed in onDestroy after its handler is cleared.
     */
    internal var mMessageCollection: MessageCollection? = null
    /**
     * All message types and no further filter; passed to MessageCollection.create.
     */
    internal var mMessageFilter: MessageFilter = MessageFilter(BaseChannel.MessageTypeFilter.ALL, null, null)
    /**
     * Built at construction with this fragment, before any view exists.
     */
    internal var mMessageCollectionHandler: MessageCollectionHandler = GroupMessageCollectionHandler(this)

    /**
     * Sends the shared link once the send button is pressed; cancelled when its preview is closed.
     */
    private var shareTask: MyTask? = null

    /**
     * The message being sent for each file send handler, so progress reaches the right row.
     */
    private val fileProgressHandlerMap = HashMap<Any, Any>()

    /**
     * Registered under CHANNEL_HANDLER_ID only between onResume and onPause.
     */
    private val channelHandler = object : SendBird.ChannelHandler() {
        // New messages reach the list through the message collection.
        override fun onMessageReceived(channel: BaseChannel, message: BaseMessage) = Unit

        override fun onTypingStatusUpdated(channel: GroupChannel?) {
            // Events for other channels are ignored; a null channel gives a null URL, which never
            // equals the non-null mChannelUrl.
            if (channel?.url == mChannelUrl) {
                mChannel = channel
                refreshTypingStatus()
            }
        }

        override fun onReadReceiptUpdated(channel: GroupChannel?) {
            if (channel?.url == mChannelUrl) {
                // Redraws every row so that read receipts change everywhere at once.
                mChatAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun getContentName() = "chat"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mChannelUrl = arguments?.getString(EXTRA_CHANNEL_URL) ?: ""
        mIMM = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

        activity?.let {
            // The activity as owner makes this the instance that holds the link set before this
            // fragment opened.
            zooChatViewModel = ViewModelProviders.of(it)[ZooChatViewModel::class.java]
        }
        chatViewModel = ViewModelProviders.of(this)[ChatViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_group_chat, container, false)

        mRecyclerView = rootView.findViewById(R.id.recycler_group_chat)
        mMessageEditText = rootView.findViewById(R.id.edittext_group_chat_message)
        mMessageSendButton = rootView.findViewById(R.id.button_group_chat_send)

        // Must exist before setUpRecyclerView and setUpChatAdapter, which attach it and set its
        // listeners.
        mChatAdapter = GroupChatAdapter()
        setUpRecyclerView()
        setUpChatAdapter()

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list's toolbar buttons do not belong to a conversation.
        activity?.findViewById<ImageView>(R.id.img_add_chat_button)?.gone()
        activity?.findViewById<View>(R.id.img_info_chat)?.gone()

        // Tied to the view's lifecycle, so it stops delivering once the view is destroyed even
        // though the fragment lives on.
        chatViewModel?.isChatEnabled?.observe(viewLifecycleOwner, PetsStatusObserver<PetsStatus>(this))

        mMessageSendButton?.setOnClickListener { sendMessage() }

        view.findViewById<View>(R.id.button_group_chat_upload).setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                // Any openable file type; the pick comes back to onActivityResult under
                // INTENT_REQUEST_CHOOSE_FILE.
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            startActivityForResult(intent, INTENT_REQUEST_CHOOSE_FILE)
        }

        mMessageEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Every edit toggles the state, so clearing the box, as sendMessage does after a
                // send, ends typing.
                if (s.isNotEmpty()) mChannel?.startTyping() else mChannel?.endTyping()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        })

        mMessageEditText?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Posted to the list's message queue instead of run inside the focus callback.
                mRecyclerView?.post(SetStateRunnable(this, 0))
            }
        }

        // Needs requireView(), so it can only run once the view exists, as it does here.
        setUpSharePreview()

        // Runs each time the view is created, not only once per fragment.
        createMessageCollection(mChannelUrl)
    }

    override fun onResume() {
        super.onResume()

        val app = activity?.application as? ZoopixApplication
        // If the sync manager is ready, registering is enough: ConnectionManager calls a handler
        // at once when the connection is already open, so refresh runs now and again on every
        // later login.
        if (app?.isSyncManagerSetup == true) {
            ConnectionManager.addConnectionManagementHandler(CONNECTION_HANDLER_ID, object : ConnectionManager.ConnectionManagementHandler {
                override fun onConnected(reconnect: Boolean) {
                    // The reconnect flag is ignored; the first connection and each later one both
                    // reload the channel.
                    refresh()
                }
            })
        } else {
            activity?.let {
                SendBirdSyncManager.setup(it.applicationContext, PreferenceUtils.getUserId(), SyncManagerSetupHandler(this))
            }
        }

        // Paired with the removal in onPause under the same id.
        SendBird.addChannelHandler(CHANNEL_HANDLER_ID, channelHandler)
    }

    override fun onPause() {
        // Removed before the fragment pauses so that connection and channel events stop reaching
        // it; endTyping stops others from seeing a typing state left behind.
        ConnectionManager.removeConnectionManagementHandler(CONNECTION_HANDLER_ID)
        SendBird.removeChannelHandler(CHANNEL_HANDLER_ID)
        mChannel?.endTyping()

        super.onPause()
    }

    override fun onDestroy() {
        // The handler is detached before remove, so the collection no longer calls into this
        // fragment.
        mMessageCollection?.setCollectionHandler(null)
        mMessageCollection?.remove()

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick for this request counts; a result without a URI sends nothing.
        if (requestCode == INTENT_REQUEST_CHOOSE_FILE && resultCode == Activity.RESULT_OK) {
            data?.data?.let { sendFile(it) }
        }
    }

    /**
     * Copies the chosen file into the cache and sends it; a failed send is listed as failed by
     * FileMessageSendHandler.
     */
    private fun sendFile(uri: Uri) {
        // Nothing is copied or sent without a context and a loaded channel.
        val ctx = context ?: return
        val channel = mChannel ?: return
        val resolver = ctx.contentResolver

        var name: String? = null
        // The provider's display name is read from the first row; use closes the cursor.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) name = it.getString(0)
        }
        // Only the last path segment is kept, e.g. "photos/cat.jpg" becomes "cat.jpg"; an empty
        // name, "." or ".." becomes "file", so File(cacheDir, name) names a file directly inside
        // cacheDir.
        val fileName = (name ?: uri.lastPathSegment)?.substringAfterLast('/')
                ?.takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: "file"
        // A later file with the same name overwrites this copy.
        val file = File(ctx.cacheDir, fileName)
        val input = resolver.openInputStream(uri)
        // A provider that gives no stream gets a toast and no send.
        if (input == null) {
            Toast.makeText(ctx, R.string.error_unexpected, Toast.LENGTH_LONG).show()
            return
        }
        // Both streams are closed by use, even if the copy throws.
        input.use { source -> file.outputStream().use { source.copyTo(it) } }

        // An unknown type falls back to the generic binary type.
        val mimeType = resolver.getType(uri) ?: "application/octet-stream"
        val size = file.length().toInt()
        // The handler is built first so it can be both the send callback and the key of its map
        // entry.
        val handler = FileMessageSendHandler(fileProgressHandlerMap, file.path, activity, file, fileName, size, ArrayList(), this, uri)
        val pending = channel.sendFileMessage(file, fileName, mimeType, size, null, handler)
        // The entry is only stored once sendFileMessage returns, mapping the handler to the
        // pending message it reports progress for.
        fileProgressHandlerMap[handler] = pending
    }

    private fun setUpRecyclerView() {
        // Position 0 is the newest message, shown at the bottom.
        mLayoutManager = LinearLayoutManager(context).apply { reverseLayout = true }
        mRecyclerView?.layoutManager = mLayoutManager
        mRecyclerView?.adapter = mChatAdapter
        mRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Example: with 30 rows and row 29 the last visible one when scrolling stops, the
            // previous page is fetched; an empty list gives NO_POSITION (-1), which equals 0 - 1,
            // so a fetch starts then too.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Older messages are loaded once the oldest one is in view.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && mLayoutManager?.findLastVisibleItemPosition() == (mChatAdapter?.itemCount ?: 0) - 1) {
                    // The callback does nothing with the result.
                    mMessageCollection?.fetch(MessageCollection.Direction.PREVIOUS) { }
                }
            }
        })
    }

    private fun setUpChatAdapter() {
        mChatAdapter?.setItemClickListener(object : GroupChatAdapter.OnItemClickListener {
            override fun onUserMessageItemClick(message: UserMessage) {
                activity?.hideKeyboard()
                // A link of the app's share host opens its screen over the chat; back comes back here.
                val host = Regex.escape(getString(R.string.share_host))
                Regex("https://$host/p/(post|profile|petshow-post|zootivity)/\\S+").find(message.message ?: "")?.let {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.value), context, MainActivity::class.java)
                            .putExtra(MainActivity.ARG_ORIGIN, MainActivity.ORIGIN_ZOOCHAT))
                }
            }

            override fun onFileMessageItemClick(message: FileMessage) {
                showDownloadConfirmDialog(message)
            }
        })

        mChatAdapter?.setItemLongClickListener(object : GroupChatAdapter.OnItemLongClickListener {
            override fun onUserMessageItemLongClick(message: BaseMessage, position: Int) {
                // Only one's own messages can be deleted.
                if (message.sender?.userId == PreferenceUtils.getUserId()) {
                    showDeleteMessageDialog(message)
                }
            }
        })
    }

    /**
     * Shows the link being shared, if any is still pending, and prepares the task that sends it.
     */
    private fun setUpSharePreview() {
        val link = zooChatViewModel?.linkToShare?.value ?: return
        // Only an explicit false shows the preview; true or an unset value returns.
        if (zooChatViewModel?.shareLinkHandled?.value != false) return

        // Built with deepLink true and left PENDING; sendMessage executes it on the next press of
        // send.
        val task = MyTask(this, link, true)
        shareTask = task

        requireView().findViewById<TextView>(R.id.txt_share_link).text = link
        requireView().findViewById<View>(R.id.btn_close_share_preview).setOnClickListener(ShareLinkPreviewClickListener(task, this))
        requireView().findViewById<CardView>(R.id.share_preview).visible()
        // Lets the link go out even while the input is empty.
        mMessageSendButton?.isClickable = true
    }

    private fun sendMessage() {
        val task = shareTask
        // Executes only while PENDING: an AsyncTask can run once, so execute on a started task
        // would throw, and later presses send only the text.
        if (task != null && task.status == AsyncTask.Status.PENDING && zooChatViewModel?.shareLinkHandled?.value == false) {
            task.execute()
        }

        val text = mMessageEditText?.text?.toString() ?: ""
        // Each non-empty text gets its own task; the box is cleared at once, before the send
        // completes, and an empty box sends nothing beyond a pending link.
        if (text.isNotEmpty()) {
            MyTask(this, text, false).execute()
            mMessageEditText?.setText("")
        }
    }

    /**
     * Loads the channel and its message collection; the callback keeps only the first collection.
     */
    internal fun createMessageCollection(channelUrl: String) {
        // Long.MAX_VALUE is passed as the starting point, later than any message time.
        MessageCollection.create(channelUrl, mMessageFilter, java.lang.Long.MAX_VALUE, MessageCollectionCreateCallback(this))
    }

    /**
     * Reloads the channel; the message collection is created the first time only.
     */
    internal fun refresh() {
        // Called by the connection handler from onResume, so each connection reloads the channel.
        GroupChannel.getChannel(mChannelUrl, ChannelGetHandler(this))
    }

    /**
     * An invited member sees the invitation, a member who is neither invited nor joined joins, and
     * a joined member gets the chat and its pets' chat status.
     */
    internal fun checkMemberState() {
        // Returns without change until channel, context and view all exist.
        val channel = mChannel ?: return
        val ctx = context ?: return
        val root = view ?: return

        when (channel.myMemberState) {
            Member.MemberState.INVITED -> {
                root.findViewById<RecyclerView>(R.id.recycler_group_chat).gone()
                root.findViewById<LinearLayout>(R.id.chat_chatbox_container).gone()
                root.findViewById<ConstraintLayout>(R.id.invitation_pending_view).visible()

                val otherPet = SendBirdUtil.getOtherPetFromChannel(ctx, channel)
                root.findViewById<TextView>(R.id.txt_invitation_message).text =
                        getString(R.string.chat_request_pending, otherPet?.username ?: "")
                root.findViewById<View>(R.id.btn_accept_invitation).setOnClickListener(AcceptInvitationClickListener(ctx, channel, this))
                root.findViewById<View>(R.id.btn_decline_invitation).setOnClickListener(DeclineInvitationClickListener(ctx, channel, this))
                // BlockClickListener needs the other pet, so without it the block button is
                // hidden.
                if (otherPet != null) {
                    root.findViewById<View>(R.id.btn_block_invitation).setOnClickListener(BlockClickListener(otherPet, ctx, channel, this))
                } else {
                    root.findViewById<View>(R.id.btn_block_invitation).gone()
                }
            }
            // Neither invited nor joined: the join result goes to JoinChannelHandler with the
            // channel and this fragment.
            Member.MemberState.NONE -> channel.join(JoinChannelHandler(channel, this))
            else -> {
                root.findViewById<ConstraintLayout>(R.id.invitation_pending_view).gone()
                root.findViewById<RecyclerView>(R.id.recycler_group_chat).visible()
                root.findViewById<LinearLayout>(R.id.chat_chatbox_container).visible()

                // Holds zero, one or two ids, mine first; a pet that cannot be found is left out.
                // The answer arrives through isChatEnabled observed in onViewCreated.
                val petIds = ArrayList<Int>()
                SendBirdUtil.getMyPetFromChannel(ctx, channel)?.let { petIds.add(it.petId) }
                SendBirdUtil.getOtherPetFromChannel(ctx, channel)?.let { petIds.add(it.petId) }
                chatViewModel?.loadIsChatEnabled(petIds)
            }
        }
    }

    internal fun updateActionBarTitle() {
        val ctx = context ?: return
        // Falls back to the generic chat title; an activity other than GroupChannelActivity gets
        // no title.
        val title = SendBirdUtil.getOtherPetFromChannel(ctx, mChannel)?.username ?: getString(R.string.zoochat)
        (activity as? GroupChannelActivity)?.setActionBarTitle(title)
    }

    /**
     * The rows show the senders' pets, which come from the channel: redrawn when it changes.
     */
    internal fun refreshSenderAvatar() {
        mChatAdapter?.notifyDataSetChanged()
    }

    internal fun refreshTypingStatus() {
        // Does nothing without a view or the indicator.
        val typingView = view?.findViewById<TextView>(R.id.txt_typing_indicator) ?: return
        val channel = mChannel
        val ctx = context
        // Shows the other pet's name; with no loaded channel or no context the indicator is
        // hidden.
        if (channel != null && ctx != null && channel.isTyping) {
            val name = SendBirdUtil.getOtherPetFromChannel(ctx, channel)?.username ?: ""
            typingView.text = getString(R.string.is_typing, name)
            typingView.visible()
        } else {
            typingView.gone()
        }
    }

    /**
     * Looks up whether either side blocks the other and shows the matching button.
     */
    internal fun setupBlockButton() {
        val ctx = context ?: return
        // The pet's id is its owner's user id; the lookup runs off the main thread through
        // doAsync.
        val otherPet = SendBirdUtil.getOtherPetFromChannel(ctx, mChannel) ?: return
        doAsync(task = BlockStatusLoader(otherPet.id, this, ctx))
    }

    internal fun showBlockButton(context: Context, otherUserId: Int) {
        // These buttons sit in the activity's toolbar; showing one hides the other so only one is
        // visible.
        activity?.findViewById<ImageView>(R.id.img_unblock_user)?.gone()
        activity?.findViewById<ImageView>(R.id.img_block_user)?.let {
            it.setOnClickListener(BlockButtonClickListener(this, otherUserId, context))
            it.visible()
        }
    }

    internal fun showUnblockButton(context: Context, otherUserId: Int) {
        // Mirror of showBlockButton: block is hidden, unblock gets the listener and is shown.
        activity?.findViewById<ImageView>(R.id.img_block_user)?.gone()
        activity?.findViewById<ImageView>(R.id.img_unblock_user)?.let {
            it.setOnClickListener(UnblockButtonClickListener(context, this, otherUserId))
            it.visible()
        }
    }

    /**
     * Replaces the input with the reason it is blocked and a link that deletes the chat. The first
     * flag tells that I block the other user; without any flag the other side blocks me.
     */
    internal fun setMessageInputBlocked(isBlockedByMe: Boolean,
                                        myPetDoesNotExist: Boolean = false,
                                        otherPetDoesNotExist: Boolean = false,
                                        zooChatFeatureDisabled: Boolean = false) {
        val ctx = context ?: return
        val root = view ?: return

        // Input disabled, send not clickable and the box hidden until setMessageInputEnabled
        // restores them.
        mMessageEditText?.isEnabled = false
        mMessageSendButton?.isClickable = false
        root.findViewById<LinearLayout>(R.id.chat_box).gone()

        // The order sets priority: with only otherPetDoesNotExist and zooChatFeatureDisabled both
        // true, the other-pet-not-found text is chosen.
        val reason = getString(when {
            isBlockedByMe -> R.string.you_blocked_this_user
            myPetDoesNotExist -> R.string.your_pet_not_found
            otherPetDoesNotExist -> R.string.other_pet_not_found
            zooChatFeatureDisabled -> R.string.user_has_chat_disabled
            else -> R.string.chat_input_blocked
        })
        val deleteChat = getString(R.string.delete_chat)

        // Text and view are passed to the span as Ref.ObjectRef boxes, not as plain values.
        val text = Ref.ObjectRef<String>().apply { element = "$reason $deleteChat" }
        val textView = Ref.ObjectRef<TextView>().apply { element = root.findViewById(R.id.txt_chat_blocked) }

        val spannable = SpannableString(text.element)
        // The span covers only the delete text: a 20-character reason plus space and an
        // 11-character delete text gives 32 characters, spanned from 21 to 32.
        spannable.setSpan(
                ConfirmDeleteChatSpan(ctx, text, textView, this, myPetDoesNotExist, otherPetDoesNotExist, zooChatFeatureDisabled, isBlockedByMe),
                reason.length + 1,
                text.element.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Without a LinkMovementMethod the clickable span would not receive taps.
        textView.element.movementMethod = LinkMovementMethod()
        textView.element.text = spannable
        textView.element.visible()
    }

    internal fun setMessageInputEnabled() {
        val root = view ?: return
        root.findViewById<TextView>(R.id.txt_chat_blocked).gone()
        root.findViewById<LinearLayout>(R.id.chat_box).visible()
        mMessageEditText?.isEnabled = true
        // And binds tighter than or: send is clickable when the input has text, or when a link
        // exists and its handled flag is explicitly false.
        mMessageSendButton?.isClickable = mMessageEditText?.text?.isNotEmpty() == true
                || zooChatViewModel?.linkToShare?.value != null && zooChatViewModel?.shareLinkHandled?.value == false
    }

    /**
     * Deleting the chat leaves the channel and goes back to the list.
     */
    internal fun showConfirmDeleteChatDialog() {
        val act = activity ?: return
        CustomDialogFragment.Builder(act)
                .setTitle(R.string.confirm_delete_chat)
                .setPositiveButton(R.string.delete) {
                    // The leave result goes to LeaveChannelHandler; the screen is left at once
                    // without waiting for it.
                    mChannel?.leave(LeaveChannelHandler)
                    act.onBackPressed()
                }
                .setNegativeButton(R.string.cancel, ConfirmDeleteChatNoOpAction)
                .create()
                .show(parentFragmentManager, "delete chat dialog")
    }

    private fun showDeleteMessageDialog(message: BaseMessage) {
        val act = activity ?: return
        CustomDialogFragment.Builder(act)
                .setTitle(R.string.delete_message)
                .setPositiveButton(R.string.delete) {
                    mChannel?.deleteMessage(message) { e ->
                        if (e == null) {
                            mMessageCollection?.deleteMessage(message)
                        }
                    }
                }
                .setNegativeButton(R.string.cancel, DeleteMessageCancelAction)
                .setOnCancelListener(DeleteMessageDismissAction)
                .create()
                .show(parentFragmentManager, "delete message dialog")
    }

    private fun showDownloadConfirmDialog(message: FileMessage) {
        val act = activity ?: return
        AlertDialog.Builder(act)
                .setMessage(getString(R.string.download_file, message.name))
                .setPositiveButton(R.string.ok, DownloadConfirmClickListener(act, this, message))
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    internal fun showErrorSendingMessage(context: Context?, e: SendBirdException) {
        // One generic toast whatever the error; nothing is shown without a context.
        context?.let {
            Toast.makeText(it, it.getString(R.string.error_sending_message), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Sends one user message: the background step waits (up to CONNECT_WAIT_MS) for the chat
     * connection, which a shared link may arrive before, and can be cancelled meanwhile.
     */
    class MyTask(val fragment: GroupChatFragment, private val text: String, private val deepLink: Boolean) : AsyncTask<Void, Void, Boolean>() {

        /**
         * True only for the task built in setUpSharePreview.
         */
        fun isDeepLink() = deepLink

        override fun doInBackground(vararg params: Void?): Boolean {
            var waited = 0L
            // Polls every 100 ms: CONNECT_WAIT_MS of 10000 allows at most 100 sleeps, and
            // cancelling ends the loop early.
            while (SendBird.getConnectionState() != SendBird.ConnectionState.OPEN && waited < CONNECT_WAIT_MS && !isCancelled) {
                Thread.sleep(100)
                waited += 100
            }
            // Returns the state after the wait, so a connection that opens on the last poll still
            // counts.
            return SendBird.getConnectionState() == SendBird.ConnectionState.OPEN
        }

        override fun onPostExecute(connected: Boolean) {
            val channel = fragment.mChannel
            if (!connected || channel == null) {
                // The exception is built here only to report the failure; error code 0.
                fragment.showErrorSendingMessage(fragment.context, SendBirdException("Not connected", 0))
                return
            }
            // The pending message goes to the front, position 0, the newest row at the bottom;
            // MyTaskSendHandler gets this task.
            val pending = channel.sendUserMessage(text, MyTaskSendHandler(this))
            fragment.mChatAdapter?.addFirst(pending)
            // The list keeps the rows it shows in place: the one sent, at the newest end, is scrolled to.
            fragment.mRecyclerView?.scrollToPosition(0)
            // A new chat holds only its creator: the first message that goes invites the other pet's owner.
            val ctx = fragment.context ?: return
            if (SendBirdUtil.getOtherMemberFromChannel(ctx, channel) == null) {
                // The pet's id is its owner's user id, passed as a string; with no other pet known
                // nobody is invited.
                SendBirdUtil.getOtherPetFromChannel(ctx, channel)?.let { channel.inviteWithUserIds(listOf(it.id.toString()), null) }
            }
        }
    }

    companion object {
        private const val EXTRA_CHANNEL_URL = "GROUP_CHANNEL_URL"
        internal const val CONNECTION_HANDLER_ID = "CONNECTION_HANDLER_GROUP_CHAT"
        private const val CHANNEL_HANDLER_ID = "CHANNEL_HANDLER_GROUP_CHAT"
        /**
         * Upper bound of the connection wait in MyTask.
         */
        private const val CONNECT_WAIT_MS = 10000L
        /**
         * Matched in onActivityResult against the file picker result.
         */
        private const val INTENT_REQUEST_CHOOSE_FILE = 301

        fun newInstance(channelUrl: String): GroupChatFragment {
            val fragment = GroupChatFragment()
            // onCreate reads the URL back under the same key.
            fragment.arguments = Bundle().apply { putString(EXTRA_CHANNEL_URL, channelUrl) }
            return fragment
        }
    }
}
