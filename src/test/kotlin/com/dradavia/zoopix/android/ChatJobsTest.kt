package com.dradavia.zoopix.android

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.util.UserUtils
import android.widget.TextView
import com.sendbird.android.BaseChannel
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import com.sendbird.android.UserMessage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Chat between two pets that follow each other, each owner signed in from SplashActivity in turn.
 * The empty chat list sizes its icon from the text's ascent, which needs Robolectric's real graphics.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatJobsTest {
    @get:Rule
    val app = AppDriver()
    private lateinit var previous: String

    @Test
    fun aChatStartedFromTheListReachesTheOtherOwnerWhoAcceptsAndReplies() {
        val rex = app.account("ann@example.com", "rex")
        val max = app.account("bob@example.com", "max")
        app.store.follows.follow(app.store::nextId, rex, max)
        app.store.follows.follow(app.store::nextId, max, rex)
        // Bob has opened the chat before: from then on he accepts invitations himself.
        openChatList("bob@example.com")
        openChatList("ann@example.com")
        app.click(R.id.img_add_chat_button)
        app.follow()
        app.click(app.row(R.id.recycler_select_user, 0))
        app.await("the new chat") { app.activity.isFinishing }
        app.back()
        send("Hi Max")

        openChatList("bob@example.com")
        val list = app.row(R.id.recycler_group_channel_list, 0).parent as View
        app.await("rex's request") { app.find(list) { it.id == R.id.txt_requester_username && (it as TextView).text == "rex" } != null }
        app.click(app.find(list) { it.id == R.id.btn_accept }!!)
        app.await("the accepted chat") { app.find(app.activity.window.decorView) { it.id == R.id.edittext_group_chat_message && it.isShown } != null }
        send("Hi Rex")

        var messages: List<String>? = null
        GroupChannel.createMyGroupChannelListQuery().next { channels, _ ->
            channels.single().getPreviousAndNextMessagesByTimestamp(Long.MAX_VALUE, 10, 0, false, BaseChannel.MessageTypeFilter.ALL,
                null, null, false) { list, _ -> messages = list.map { (it as UserMessage).message } }
        }
        app.await("the messages") { messages != null }
        assertEquals(setOf("Hi Max", "Hi Rex"), messages!!.toSet())
    }

    /** Signed in as [email] (the owner before logs out, as the app does), then the chat button. */
    private fun openChatList(email: String) {
        if (this::previous.isInitialized) UserUtils.logout(app.activity as AppCompatActivity)
        app.signedIn(email)
        previous = email
        app.click(R.id.img_chat_button)
        app.await("the chat connection") { SendBird.getConnectionState() == SendBird.ConnectionState.OPEN }
        app.follow()
    }

    private fun send(text: String) {
        app.await("the message box") { app.find(app.activity.window.decorView) { it.id == R.id.button_group_chat_send && it.isShown } != null }
        app.type(R.id.edittext_group_chat_message, text)
        app.click(R.id.button_group_chat_send)
        app.await("'$text' sent") { app.find(app.activity.window.decorView) { it is TextView && it.text.toString() == text && it.isShown } != null }
    }
}
