/*
 * Starts a one-to-one group channel with a chosen chat friend. With an OTHER_PET extra it skips
 * the layout, builds a ChatFriend from that pet and calls onUserSelected straight away. Otherwise
 * it shows SelectUserFragment, which reports the picked friend through the same callback.
 * onUserSelected shows progress and hands channel creation to SendBirdUtil on a background thread.
 */
package com.dradavia.zoopix.android.sendbird.activity

import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.ChatFriend
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.sendbird.fragment.SelectUserFragment
import com.dradavia.zoopix.android.util.SendBirdUtil
import com.dradavia.zoopix.android.view.ZoopixApplication

import org.jetbrains.anko.doAsync

class CreateGroupChannelActivity : AppCompatActivity(), SelectUserFragment.UsersSelectedListener {

    companion object {
        val EXTRA_NEW_CHANNEL_URL = "EXTRA_NEW_CHANNEL_URL"
        val EXTRA_IS_SHARING = "IS_SHARING"
    }

    /**
     * Never changed in this class, so every channel request passes false.
     */
    private var mIsDistinct = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val otherPet: Pet? = intent.getParcelableExtra("OTHER_PET")
        // In this branch setContentView is never called, so the findViewById calls in showProgress
        // return null and the ?. calls leave the views untouched.
        if (otherPet != null) {
            // Create the channel for specific pet
            val chatFriend = ChatFriend(otherPet.id).apply {
                this.ownerId = otherPet.ownerId
                this.username = otherPet.username
            }
            onUserSelected(chatFriend)
        } else {
            // The normal flow
            setContentView(R.layout.activity_create_group_channel)

            // On recreation the fragment manager restores the existing fragment, so adding it only
            // on first create keeps one instance in the container.
            if (savedInstanceState == null) {
                if (intent.getBooleanExtra(EXTRA_IS_SHARING, false)) {
                    val txt_title = findViewById<TextView>(R.id.txt_title)
                    txt_title.text = getString(R.string.share)
                }
                val fragment = SelectUserFragment.newInstance()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container_create_group_channel, fragment)
                    .commit()
            }

            val toolbar = findViewById<Toolbar>(R.id.toolbar_create_group_channel)
            setSupportActionBar(toolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        (application as? ZoopixApplication)?.apply {
            this.setChatVisitedInSession(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Action bar button.
        when (item.itemId) {
            // The Up arrow behaves like Back instead of navigating to a parent activity.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onUserSelected(user: ChatFriend) {
        showProgress(true)
        // The channel is created off the main thread through Anko's doAsync.
        doAsync {
            SendBirdUtil.createGroupChannel(this@CreateGroupChannelActivity, user, mIsDistinct)
        }
    }

    fun showProgress(show: Boolean) {
        findViewById<View>(R.id.progress_container)?.visibility = if (show) View.VISIBLE else View.GONE

        // Visibility switches at once, while the bar's alpha fades to 1 or 0 over the system short
        // animation time. The empty listener replaces any listener set earlier on the animator.
        val shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        findViewById<ProgressBar>(R.id.progress_bar)?.animate()
            ?.setDuration(shortAnimationDuration)
            ?.alpha((if (show) 1 else 0).toFloat())
            ?.setListener(object : AnimatorListenerAdapter() {})
    }
}
