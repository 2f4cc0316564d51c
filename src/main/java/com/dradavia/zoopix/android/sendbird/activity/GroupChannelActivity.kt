/*
 * Hosts the group channel screens: it opens the channel list, chosen by the launch extras, and
 * when a channel URL is passed it pushes that chat on top. The list fragment is picked in this
 * order: OTHER_PET first, then shared text from EXTRA_TEXT, then a plain list. A ZooChatViewModel
 * scoped to this activity and the shared link decide whether setActionBarTitle shows the caller's
 * title or the share label. Back presses go first to a single registered OnBackPressedListener.
 */
package com.dradavia.zoopix.android.sendbird.activity

import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.sendbird.fragment.GroupChannelListFragment
import com.dradavia.zoopix.android.sendbird.fragment.GroupChatFragment
import com.dradavia.zoopix.android.view.ZoopixApplication
import com.dradavia.zoopix.android.view.viewmodel.ZooChatViewModel

import timber.log.Timber

class GroupChannelActivity : AppCompatActivity() {
    /**
     * Obtained from ViewModelProviders for this activity, so it survives configuration changes.
     */
    private var zooChatViewModel: ZooChatViewModel? = null
    private var mOnBackPressedListener: OnBackPressedListener? = null

    private var linkToShare: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_channel)

        zooChatViewModel = ViewModelProviders.of(this).get(ZooChatViewModel::class.java)

        val toolbar = findViewById<View>(R.id.toolbar_group_channel) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        // Read on every create, including recreation, so the share title logic still applies after
        // rotation.
        linkToShare = intent?.extras?.getString(Intent.EXTRA_TEXT)

        if (savedInstanceState == null) {
            val otherPet: Pet? = intent.getParcelableExtra("OTHER_PET")
            val fragment = otherPet?.let { GroupChannelListFragment.newInstance(it) }
                ?: linkToShare?.let { GroupChannelListFragment.newInstance(it) }
                ?: GroupChannelListFragment.newInstance()

            supportFragmentManager.apply {
                popBackStack()
                beginTransaction()
                    .replace(R.id.container_group_channel, fragment)
                    .commit()
            }
        }

        // This block is gated on savedInstanceState. It runs only on the first create whenever the
        // extra is present.
        val channelUrl = intent.getStringExtra("GROUP_CHANNEL_URL")
        Timber.d(">>>>>>>>>> channelUrl in GroupChannelActivity: $channelUrl")
        if (savedInstanceState == null) channelUrl?.let {
            // Replaces the list fragment committed above in the same container, and addToBackStack
            // lets Back pop the chat and show the list again.
            val fragment = GroupChatFragment.newInstance(it)
            supportFragmentManager.beginTransaction()
                .replace(R.id.container_group_channel, fragment)
                .addToBackStack(null)
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        (application as? ZoopixApplication)?.apply {
            this.setChatVisitedInSession(true)
        }
    }

    fun setOnBackPressedListener(listener: OnBackPressedListener) {
        // Only one listener is held, so a new call replaces the previous one.
        mOnBackPressedListener = listener
    }

    override fun onBackPressed() {
        // A listener returning true has consumed the press, so the activity neither pops the back
        // stack nor finishes.
        if (mOnBackPressedListener != null && mOnBackPressedListener!!.onBack()) {
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Action bar button.
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun setActionBarTitle(title: String) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar_group_channel)
        // The share label is shown only while a link is being shared and shareLinkHandled is
        // exactly false; a null value or a missing view model counts as handled. For example,
        // linkToShare set with shareLinkHandled false gives the share string, while true or null
        // gives title.
        toolbar.findViewById<TextView>(R.id.txt_title).text =
            if (this.linkToShare == null || zooChatViewModel?.shareLinkHandled?.value != false) title
            else this.getString(R.string.share)
    }

    fun showProgress(show: Boolean) {
        findViewById<View>(R.id.progress_container)?.visibility = if (show) View.VISIBLE else View.GONE

        val shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        findViewById<ProgressBar>(R.id.progress_bar)?.animate()
            ?.setDuration(shortAnimationDuration)
            ?.alpha((if (show) 1 else 0).toFloat())
            ?.setListener(object : AnimatorListenerAdapter() {})
    }

    interface OnBackPressedListener {
        fun onBack(): Boolean
    }
}
