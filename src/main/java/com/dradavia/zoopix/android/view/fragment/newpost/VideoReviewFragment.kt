/*
 * Plays the trimmed video on a loop so the user can review it before publishing. The user can tap
 * to mute, and a toolbar button returns to trimming. The video comes from
 * MediaViewModel.videoFileUri, which is shared at activity scope with the edit screen that sets
 * it. onResume releases any previous player and builds a new one, and the player is released again
 * on pause and stop. The mute flag lives on the fragment, so it survives each rebuild.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.MediaViewModel

class VideoReviewFragment : ZoopixFragment() {

    private lateinit var viewModel: MediaViewModel
    /**
     * Kept outside the player so the chosen volume is reapplied when initializePlayer builds a new
     * player.
     */
    private var muted = false

    override fun getContentName() = "video review"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let {
            viewModel = ViewModelProviders.of(it).get(MediaViewModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video_review, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<Toolbar>(R.id.toolbar_video_review))
        requireView().findViewById<Toolbar>(R.id.toolbar_video_review).title = ""
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        requireView().findViewById<ImageButton>(R.id.btn_video_review_toolbar_right).setOnClickListener {
            NavigatorUtils.navigateToVideoEdit(activity as AppCompatActivity)
        }
    }

    /**
     * Creates and attaches a new player on every call, so callers release the old one first. If
     * there is no context or videoFileUri is null, the player is attached but never prepared, so
     * nothing plays.
     */
    private fun initializePlayer() {
        val exoPlayer = ExoPlayerFactory.newSimpleInstance(context, DefaultTrackSelector())
        requireView().findViewById<PlayerView>(R.id.video_review).setPlayer(exoPlayer)
        exoPlayer.volume = if (muted) 0F else 1F

        context?.let {
            val userAgent = Util.getUserAgent(it, SystemUtils.getApplicationName(it))
            val dataSourceFactory = DefaultDataSourceFactory(it, userAgent)

            viewModel.videoFileUri?.let {
                val mediaSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(it)

                val loopingSource = LoopingMediaSource(mediaSource)
                exoPlayer.prepare(loopingSource)
                val navController = NavigatorUtils.getCurrentController()
                // Autoplay starts only when the current navigation destination is the review
                // screen. Otherwise the video is prepared but stays paused.
                exoPlayer.playWhenReady = navController?.currentDestination != null && navController.currentDestination?.id == R.id.video_review_dest
            }
        }

        // Each tap on the container flips the flag. The volume (0 or 1) and the mute icon change
        // only when a context is available.
        requireView().findViewById<FrameLayout>(R.id.container_video_review).setOnClickListener {
            muted = !muted
            context?.let {
                if(muted) {
                    exoPlayer.volume = 0F
                    Glide.with(it)
                        .load(R.drawable.ic_sound_mute)
                        .into(requireView().findViewById<ImageButton>(R.id.btn_mute))
                } else {
                    exoPlayer.volume = 1F
                    Glide.with(it)
                        .load(R.drawable.ic_sound)
                        .into(requireView().findViewById<ImageButton>(R.id.btn_mute))
                }
            }
        }
    }

    /**
     * Setting the view's player to null makes repeat calls harmless. onPause, onStop and onResume
     * all call this, and after the first call the null player skips stop and release.
     */
    private fun releasePlayer() {
        requireView().findViewById<PlayerView>(R.id.video_review)?.player?.stop()
        requireView().findViewById<PlayerView>(R.id.video_review)?.player?.release()
        requireView().findViewById<PlayerView>(R.id.video_review)?.player = null
    }

    override fun onPause() {
        releasePlayer()
        super.onPause()
    }

    override fun onStop() {
        releasePlayer()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Releasing before initializing keeps a second player from being attached if an earlier
        // one is still set.
        releasePlayer()
        initializePlayer()
        (activity as? MainActivity)?.let {
            it.showBottomBar(false)
            it.setShowNavBottom(false)
        }
    }
}
