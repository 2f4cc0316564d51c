package com.dradavia.zoopix.android

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.apiserver.PetRecord
import com.sendbird.android.BaseChannel
import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.PlatformApi
import com.sendbird.android.SendBird
import com.sendbird.android.UserMessage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Chat between two pets that follow each other, each owner signed in from SplashActivity in turn.
 * The chat list and chat info size icons from the text's ascent, which TextMetricsStandIn gives.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, shadows = [TextMetricsStandIn::class])
class ChatJobsTest {
    @get:Rule
    val app = AppDriver()
    private lateinit var previous: String

    companion object {
        private var idsUsed = 0
    }

    @Test
    fun aChatStartedFromTheListReachesTheOtherOwnerWhoAcceptsRepliesAndClearsIt() {
        val (_, max) = friends()
        // Bob has opened the chat before: from then on he accepts invitations himself.
        openChatList("bob@example.com")
        val coco = app.account("cat@example.com", "coco")
        app.follow(coco, max)
        app.follow(max, coco)
        openChatList("cat@example.com")
        app.click(R.id.img_add_chat_button)
        pickChat { friend("max") }
        send("Hi Max")
        startChat("Hi Max")

        openChatList("bob@example.com")
        var list = app.row(R.id.recycler_group_channel_list, 0).parent as View
        app.await("rex's request") { requester(list, "rex") != null }
        // More requests wait than the newest one on top: its link opens them all, where Bob declines coco's.
        app.click(app.withText(app.activity.getString(R.string.chat_requests), list))
        val requests = app.row(R.id.recycler_chat_request_list, 1).parent as View
        app.await("all the requests") { requester(requests, "rex") != null && requester(requests, "coco") != null }
        var cocos = requester(requests, "coco")!!
        while (cocos.parent !== requests) cocos = cocos.parent as View
        app.click(cocos.findViewById<View>(R.id.btn_reject))
        app.await("coco's request declined") { requester(requests, "coco") == null }
        app.activity.onBackPressed()
        app.idle()
        list = app.row(R.id.recycler_group_channel_list, 0).parent as View
        app.await("rex's request") { requester(list, "rex") != null }
        app.click(app.find(list) { it.id == R.id.btn_accept }!!)
        app.await("the accepted chat") { app.find(app.activity.window.decorView) { it.id == R.id.edittext_group_chat_message && it.isShown } != null }
        send("Hi Rex")
        assertEquals(setOf("Hi Max", "Hi Rex"), messages().toSet())

        // Clear chat, from the row's options in the list: reopened, the chat shows what comes after alone
        // (a message that arrives once it has loaded).
        val chat = myChannels().single()
        val ann = chat.members.first { it.userId != SendBird.getCurrentUser().userId }.userId
        app.activity.onBackPressed()
        app.idle()
        check(app.row(R.id.recycler_group_channel_list, 0).performLongClick())
        val options = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        options.performItemClick(null, (0 until options.adapter.count).first { options.adapter.getItem(it) == app.activity.getString(R.string.clear_chat) }, 0)
        app.click(dialog("OK"))
        app.click(app.row(R.id.recycler_group_channel_list, 0))
        app.await("the chat") { app.isShown(R.id.chat_box) }
        PlatformApi.sendUserMessage(chat.url, ann, "Still there?")
        app.await("the new message") { shownText("Still there?") }
        assertFalse(shownText("Hi Max") || shownText("Hi Rex"))
        assertEquals(listOf("Still there?"), messages())
        // Ann's chat is as it was.
        openChatList("ann@example.com")
        app.click(app.row(R.id.recycler_group_channel_list, 0))
        app.await("ann's chat") { shownText("Hi Max") && shownText("Hi Rex") && shownText("Still there?") }
        assertEquals(listOf("Hi Max", "Hi Rex", "Still there?"), messages())
    }

    @Test
    fun messagesAndAFileGoAndADeletedMessageLeavesTheScreenAndTheService() {
        friends()
        startChat("Hi Max")
        send("Walk at five?")
        // An empty message sends nothing.
        app.click(R.id.button_group_chat_send)
        val file = File(app.activity.filesDir, "vaccines.txt").apply { writeText("rabies 2026") }
        app.click(R.id.button_group_chat_upload)
        val pick = app.startedForResult { it.action == Intent.ACTION_GET_CONTENT }
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        app.await("the file sent") { shownText("vaccines.txt") }

        var row: View = app.withText("Hi Max")
        while (row.parent !is RecyclerView) row = row.parent as View
        check(row.performLongClick())
        app.click(dialog("Delete"))
        app.await("'Hi Max' deleted") { !shownText("Hi Max") }
        assertEquals(listOf("Walk at five?", "vaccines.txt"), messages())

        // Reopened from the list holding four messages, which fill the screen, the chat shows the one sent below them.
        send("Bring the ball")
        send("And treats")
        app.activity.onBackPressed()
        app.idle()
        app.click(app.row(R.id.recycler_group_channel_list, 0))
        app.await("the chat's messages") { shownText("vaccines.txt") && shownText("And treats") }
        send("Yes!")
        assertEquals(listOf("Walk at five?", "vaccines.txt", "Bring the ball", "And treats", "Yes!"), messages())
    }

    @Test
    fun aBlockInTheChatHoldsTheInputOnReopeningAndAnUnblockFreesIt() {
        val (rex, max) = friends()
        startChat("Hi Max")
        app.await("the block button") { app.isShown(R.id.img_block_user) }
        app.click(R.id.img_block_user)
        app.click(dialog("Block"))
        app.await("the blocked input") { app.isShown(R.id.txt_chat_blocked) && !app.isShown(R.id.chat_box) }
        assertTrue(app.store.moderation.isBlocking(rex.ownerId, max.ownerId))

        // Reopened from the list, the chat still holds the input, and offers the unblock.
        app.activity.onBackPressed()
        app.idle()
        app.click(app.row(R.id.recycler_group_channel_list, 0))
        app.await("the unblock button and the blocked text") {
            app.isShown(R.id.img_unblock_user) && app.view<TextView>(R.id.txt_chat_blocked).text.startsWith(app.activity.getString(R.string.you_blocked_this_user))
        }
        assertFalse(app.isShown(R.id.chat_box))
        app.click(R.id.img_unblock_user)
        app.click(dialog("Unblock"))
        app.await("the input back") { app.isShown(R.id.chat_box) && app.isShown(R.id.img_block_user) }
        assertFalse(app.store.moderation.isBlocking(rex.ownerId, max.ownerId))
        send("Sorry Max")
    }

    @Test
    fun aMessageArrivingOnTheMainScreenRaisesAnAlert() {
        friends()
        startChat("Hi Max")
        val channel = myChannels().single()
        val bob = channel.members.first { it.userId != SendBird.getCurrentUser().userId }.userId
        backToTheMainScreen()
        PlatformApi.sendUserMessage(channel.url, bob, "Hi Rex")
        app.await("the alert") { alerted("Hi Rex") }
        assertEquals(listOf("Hi Max", "Hi Rex"), messages())
    }

    @Test
    fun aChatStartedFromAProfileAndTheProfileSharedIntoIt() {
        val (_, max) = friends()
        openMaxsProfile(max)
        app.click(R.id.chat_button)
        app.follow()
        pickChat { }
        send("Hi Max")
        app.activity.finish()
        app.back()

        profileOption(R.string.share_profile)
        val sheet = ShadowDialog.getLatestDialog()
        app.await("the share sheet") { sheet.findViewById<View>(R.id.txt_share_on_zoochat)?.isShown == true }
        val link = "${app.store.shareRoot}/p/profile/${max.id}"
        shareIntoMaxsChat(sheet, link)
        assertEquals(listOf("Hi Max", link), messages())

        // Max's post, shared from its card in the feed.
        app.activity.finish()
        app.back()
        app.activity.onBackPressed()
        app.await("the feed") { app.destination() == R.id.feed_dest }
        app.click(app.row(R.id.list_posts, 0).findViewById<View>(R.id.ic_share_post))
        app.await("the share sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val postLink = "${app.store.shareRoot}/p/post/${app.store.posts.posts.values.single().hash}"
        shareIntoMaxsChat(ShadowDialog.getLatestDialog(), postLink)

        // Bob taps the links in the chat: each screen opens over it, without the bottom bar, and back closes it.
        openChatList("bob@example.com")
        app.click(app.row(R.id.recycler_group_channel_list, 0))
        openMessage(postLink)
        app.await("the post") { app.destination() == R.id.post_detail_dest && shownText("Max at the beach") }
        assertFalse(app.isShown(R.id.bottom_navigation))
        app.activity.onBackPressed()
        app.back()
        openMessage(link)
        app.await("max's profile") { app.destination() == R.id.profile_dest && shownText("@max") }
        assertFalse(app.isShown(R.id.bottom_navigation))
        app.activity.onBackPressed()
        app.back()
        app.await("the chat") { shownText("Hi Max") && shownText(postLink) }
    }

    @Test
    fun theChatListSearchedByPetAndTheChatInfosFeedback() {
        val (rex, _) = friends()
        val coco = app.account("cat@example.com", "coco")
        app.follow(rex, coco)
        app.follow(coco, rex)
        startChat("Hi Max")
        app.activity.onBackPressed()
        app.idle()
        app.click(R.id.img_add_chat_button)
        pickChat { friend("coco") }
        send("Hi Coco")
        app.activity.onBackPressed()
        app.idle()
        val list = app.row(R.id.recycler_group_channel_list, 1).parent as RecyclerView

        app.view<SearchView>(R.id.search_text_view).setQuery("coco", true)
        app.await("coco's chat alone") { list.adapter!!.itemCount == 1 && app.find(app.row(list, 0)) { (it as? TextView)?.text == "coco" } != null }
        app.click(R.id.img_info_chat)
        app.await("the chat info") { app.isShown(R.id.txt_feedback) }
        app.tapLink(R.id.txt_feedback)
        val email = shadowOf(app.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
    }

    @Test
    fun anInvitationOnTheMainScreenRaisesAnAlertAndFromABlockedPetIsDeclinedByItself() {
        val (rex, max) = friends()
        // Ann has opened the chat before: from then on she accepts invitations herself.
        openChatList("ann@example.com")
        val ann = SendBird.getCurrentUser().userId
        openChatList("bob@example.com")
        app.click(R.id.img_add_chat_button)
        pickChat { friend("rex") }
        val chat = myChannels().single()
        val bob = SendBird.getCurrentUser().userId

        // Bob's chat holds no message yet: his invitation reaches Ann on the main screen.
        openChatList("ann@example.com")
        backToTheMainScreen()
        PlatformApi.inviteUsers(chat.url, bob, listOf(ann))
        app.await("the alert") { alerted("max wants to send a message to rex") }

        openMaxsProfile(max)
        profileOption(R.string.menu_block_user)
        app.click(dialog("Block"))
        app.await("the block") { app.store.moderation.isBlocking(rex.ownerId, max.ownerId) }
        app.activity.onBackPressed()
        app.await("the feed's chat button") { app.isShown(R.id.img_chat_button) }
        app.click(R.id.img_chat_button)
        app.await("the chat connection") { SendBird.getConnectionState() == SendBird.ConnectionState.OPEN }
        app.follow()
        app.await("the invitation declined") { myChannels().isEmpty() }
        app.await("no request from rex") { app.find(app.activity.window.decorView) { it.id == R.id.txt_requester_username && it.isShown && (it as TextView).text == "rex" } == null }
    }

    /** The chat list hands on to the screen that picks the chat ([pick]), which returns it to the list. */
    private fun pickChat(pick: () -> Unit) {
        app.follow()
        pick()
        app.await("the chosen chat") { app.activity.isFinishing }
        app.back()
    }

    /**
     * Rex (Ann's) and Max (Bob's) follow each other. The chat service and its connection live on
     * from test to test in the process: each test starts unconnected, as the app does, and the
     * accounts' ids come after those of the tests before.
     */
    private fun friends(): Pair<PetRecord, PetRecord> {
        SendBird.disconnect(null)
        idsUsed += 1000
        repeat(idsUsed) { app.store.nextId() }
        val rex = app.account("ann@example.com", "rex")
        val max = app.account("bob@example.com", "max")
        app.follow(rex, max)
        app.follow(max, rex)
        return rex to max
    }

    /** Ann starts a chat with Max from her chat list and sends [first]. */
    private fun startChat(first: String) {
        openChatList("ann@example.com")
        app.click(R.id.img_add_chat_button)
        pickChat { friend("max") }
        send(first)
    }

    /** Taps [username] in the list of friends to chat with. */
    private fun friend(username: String) {
        val list = app.row(R.id.recycler_select_user, 0).parent as RecyclerView
        var row: View? = null
        app.await("$username to chat with") {
            row = (0 until list.adapter!!.itemCount).map { app.row(list, it) }.firstOrNull { r -> app.find(r) { (it as? TextView)?.text == username } != null }
            row != null
        }
        app.click(row!!)
    }

    /** Max's profile, opened from his post in Ann's feed. */
    private fun openMaxsProfile(max: PetRecord) {
        app.post(max, "Max at the beach")
        signedIn("ann@example.com")
        app.click(app.row(R.id.list_posts, 0).findViewById<View>(R.id.user_container))
        app.await("max's profile") { app.destination() == R.id.other_profile_dest && app.isShown(R.id.chat_button) }
    }

    /** The item [title] of the profile's options. */
    private fun profileOption(title: Int) {
        app.click(app.shown<View>(R.id.btn_profile_options))
        val menu = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView
        menu.performItemClick(null, (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == app.activity.getString(title) }, 0)
        app.idle()
    }

    private fun myChannels(): List<GroupChannel> {
        var channels: List<GroupChannel>? = null
        GroupChannel.createMyGroupChannelListQuery().apply { includeEmpty = true }.next { list, _ -> channels = list }
        app.await("the channels") { channels != null }
        return channels!!
    }

    /** The texts (a file's name) of the channel's messages in the chat service, oldest first. */
    private fun messages(): List<String> {
        var messages: List<String>? = null
        myChannels().single().getPreviousAndNextMessagesByTimestamp(Long.MAX_VALUE, 10, 0, false, BaseChannel.MessageTypeFilter.ALL,
            null, null, false) { list, _ -> messages = list.map { (it as? UserMessage)?.message ?: (it as FileMessage).name } }
        app.await("the messages") { messages != null }
        return messages!!
    }

    /** ZooChat in the share [sheet]: the chat with max is picked, and [link], previewed there, is sent. */
    private fun shareIntoMaxsChat(sheet: Dialog, link: String) {
        app.click(sheet.findViewById<View>(R.id.txt_share_on_zoochat))
        app.follow()
        pickChat { friend("max") }
        app.await("the link's preview") { app.isShown(R.id.share_preview) && shownText(link) }
        app.click(R.id.button_group_chat_send)
        app.await("the link sent") { !app.isShown(R.id.share_preview) && shownText(link) }
    }

    /** Taps the chat's message [text], then follows the screen it starts. */
    private fun openMessage(text: String) {
        app.await("'$text' in the chat") { shownText(text) }
        var row: View = app.withText(text)
        while (row.parent !is RecyclerView) row = row.parent as View
        app.click(row)
        app.follow()
    }

    /** Back on the main screen, which Android resumes. */
    private fun backToTheMainScreen() {
        app.activity.finish()
        app.back()
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(app.activity); callActivityOnResume(app.activity) }
        app.idle()
    }

    /** An alert with [text] has been posted. */
    private fun alerted(text: String) =
        shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == text }

    /** The name on the request from [username] in [list]. */
    private fun requester(list: View, username: String) = app.find(list) { it.id == R.id.txt_requester_username && it.isShown && (it as TextView).text == username }

    private fun shownText(text: String) = app.find(app.activity.window.decorView) { it is TextView && it.text.toString() == text && it.isShown } != null

    private fun dialog(text: String): View {
        app.await("a dialog '$text'") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return app.withText(text, ShadowDialog.getLatestDialog().window!!.decorView)
    }

    /** Signed in as [email], the owner before logged out as the app does. */
    private fun signedIn(email: String) {
        if (this::previous.isInitialized) UserUtils.logout(app.activity as AppCompatActivity)
        app.signedIn(email)
        previous = email
    }

    /** Signed in as [email], then the chat button. */
    private fun openChatList(email: String) {
        signedIn(email)
        app.click(R.id.img_chat_button)
        app.await("the chat connection") { SendBird.getConnectionState() == SendBird.ConnectionState.OPEN }
        app.follow()
    }

    private fun send(text: String) {
        app.await("the message box") { app.find(app.activity.window.decorView) { it.id == R.id.button_group_chat_send && it.isShown } != null }
        app.type(R.id.edittext_group_chat_message, text)
        app.click(R.id.button_group_chat_send)
        app.await("'$text' sent") { shownText(text) }
    }
}
