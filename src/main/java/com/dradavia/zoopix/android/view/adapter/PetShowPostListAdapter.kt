/*
 * Shows a paged list of posts in the running pet show and lets the user rate each post once with a
 * star bar. Rows are image or video holders built from one layout; each runs the base post bind
 * and then bindPetShowInfo. That method draws either an open rating bar or, once the post has the
 * user's vote, the overall rating, ranking and vote text, and then applies the show's theme
 * colours. A rating is sent two seconds after the user's last change, from a timer thread through
 * PetShowRepository on a background thread. The result is written back into the Post and redrawn
 * by notifyItemChanged with the Post as payload, which video rows use to redraw only the show
 * part.
 */
package com.dradavia.zoopix.android.view.adapter

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.util.DisplayMetrics
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.share
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.model.PetShowWinner
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NumberFormatter
import com.dradavia.zoopix.android.util.PetShowThemeUtil
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.network.api.response.VoteResponse
import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.view.adapter.diff.PostDiffCallback
import com.dradavia.zoopix.android.view.adapter.interfaces.PostOptionsListener
import com.dradavia.zoopix.android.view.adapter.interfaces.ShareOptionsListener
import com.dradavia.zoopix.android.view.adapter.viewholders.ImagePostViewHolder
import com.dradavia.zoopix.android.view.adapter.viewholders.VideoPostViewHolder
import im.ene.toro.ToroPlayer
import im.ene.toro.ToroUtil
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.uiThread

const val VOTE_MODIFIABLE_INTERVAL = 2000L

class PetShowPostListAdapter : NetworkAwarePagedAdapter<Post> {
    companion object {
        private const val TYPE_IMAGE_POST = 1
        private const val TYPE_VIDEO_POST = 2
    }

    var menuListener: PostOptionsListener? = null
    var shareListener: ShareOptionsListener? = null

    var fromPetShow = false
    var screenName = ""
    /**
     * Both callbacks are lateinit but are set by the constructor, so they are in place before any
     * bind can use them.
     */
    lateinit var onVoteError:(String)-> Unit
    lateinit var errorListener:(String)-> Unit

    /**
     * The show's current leaders: a post among them shows its place from here.
     */
    private var currentStandings: List<PetShowWinner> = emptyList()

    /**
     * A null list is stored as empty, so rated rows fall back to post.ranking. The full data-set
     * change makes every visible row redraw its place.
     */
    fun setCurrentStandings(standings: List<PetShowWinner>?) {
        currentStandings = standings ?: emptyList()
        notifyDataSetChanged()
    }

    /**
     * Called when the server refuses a vote because the email is not verified.
     */
    lateinit var onEmailNotVerified:() -> Unit

    /**
     * Stores every listener in the properties above. onRetryError goes to the base adapter
     * together with a PostDiffCallback.
     */
    constructor(
        menuListener:PostOptionsListener?,
        shareListener:ShareOptionsListener? = null,
        fromPetShow:Boolean,
        onRetryError: () -> Unit,
        onEmailNotVerified:()-> Unit,
        onVoteError:(String)->Unit,
        screenName:String,
        errorListener:(String)-> Unit

    ) : super(onRetryError, PostDiffCallback()) {
        this.menuListener = menuListener
        this.shareListener = shareListener
        this.fromPetShow = fromPetShow
        this.onEmailNotVerified = onEmailNotVerified
        this.onVoteError = onVoteError
        this.screenName = screenName
        this.errorListener = errorListener
    }

    /**
     * Position itemCount - 1 is the extra row while hasExtraRow() is true and gets type 0. Other
     * rows are video when the post has a video URL and image otherwise, null posts included.
     */
    override fun getItemViewType(position: Int): Int {
        return if (hasExtraRow() && position == itemCount - 1) {
            0
        }
        else {
            val post = getItem(position)
            if (post?.videoUrl != null) TYPE_VIDEO_POST else TYPE_IMAGE_POST
        }
    }

    /**
     * Only TYPE_IMAGE_POST gets the image holder. Every other type, 0 included, gets the video
     * holder, and both use the same layout.
     */
    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == TYPE_IMAGE_POST) {
            PetShowImagePostViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_petshow_post, parent, false))
        } else {
            PetShowVideoPostViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_petshow_post, parent, false))
        }

    /**
     * Partial rebinds come in here, such as the vote refreshes from bindPetShowInfo that pass the
     * Post as payload, and their payloads are carried down to the holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        bind(holder, position, payloads)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // A full bind passes no payloads, so video rows redo their base bind.
        bind(holder, position)
    }

    /**
     * Written as one if expression, so the final else Unit is needed for it to have a value. Image
     * rows ignore payloads and always rebind in full. Video rows receive them and may take the
     * short path in PetShowVideoPostViewHolder.bind.
     */
    private fun bind(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>? = null) =
        if (holder is PetShowVideoPostViewHolder) {
            getItem(position)?.let {
                holder.bind(it, this, menuListener, shareListener, fromPetShow, canPlayVideos, screenName, true, payloads,errorListener)
                // Each bound video holder is passed to addObserver as a ToroPlayer.
                addObserver(holder as ToroPlayer)
            }
        }
        else if (holder is PetShowImagePostViewHolder) {
            getItem(position)?.let {  holder.bind(it, this, menuListener, shareListener, fromPetShow, screenName, true,errorListener) }
        }else Unit


    /**
     * position is the holder's adapterPosition at bind time; the vote callbacks capture it and
     * later refresh that position. The item view's context must be an AppCompatActivity, because
     * it is cast to one to read the display size.
     */
    private fun bindPetShowInfo(post: Post, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, itemView: View?, position: Int) {
        itemView?.let { view ->

            val displayMetrics = DisplayMetrics()
            val windowManager = view.context as AppCompatActivity
            windowManager.windowManager.defaultDisplay.getMetrics(displayMetrics)
            // Screen width in dp, by integer division: 1080 px at 420 dpi gives 172800 / 420 =
            // 411. It decides below whether the your-vote text is shown.
            val dpWidth = displayMetrics.widthPixels * 160 / displayMetrics.densityDpi

            // Update views
            if (post.yourVote == null) {
                // haven't rated
                view.findViewById<RatingBar>(R.id.rating_bar).setIsIndicator(false)
                view.findViewById<TextView>(R.id.txt_overall_rating).gone()
                view.findViewById<TextView>(R.id.txt_ranking).gone()
                view.findViewById<TextView>(R.id.txt_your_vote).gone()
                view.findViewById<ProgressBar>(R.id.bar_overall_rating).gone()
                // The fine step lets the bar report any touch point. The listener rounds it up to
                // whole stars, so 3.2 becomes 4.
                view.findViewById<RatingBar>(R.id.rating_bar).stepSize = 0.01f

                // Rating listener
                view.findViewById<RatingBar>(R.id.rating_bar).run {
                    // The pending vote. Each change cancels it and schedules a fresh Timer,
                    // because a cancelled Timer cannot take new tasks. As a result, only the last
                    // change within 2000 ms is sent.
                    var timer = Timer()
                    onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener {
                        override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
                            // update rating bar
                            val ceilRate = Math.ceil(rating.toDouble())
                            // Writes the whole-star value back to the bar, so the user sees the
                            // value that will be sent.
                            view.findViewById<RatingBar>(R.id.rating_bar).rating = ceilRate.toFloat()
                            // Only touches give haptic feedback. FLAG_IGNORE_GLOBAL_SETTING plays
                            // it even when the system haptic setting is off.
                            if (fromUser) ratingBar?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
                            timer.cancel()
                            timer = Timer()
                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    // The timer task runs on the Timer's own thread, so view
                                    // changes go through runOnUiThread. A change not made by the
                                    // user sends nothing.
                                    if (fromUser) {
                                        view.context?.runOnUiThread {
                                            // Show views
                                            if (dpWidth > view.context.resources.getInteger(R.integer.min_device_screen_width))  view.findViewById<TextView>(R.id.txt_your_vote)?.visible()
                                            // Locking the bar as an indicator stops further
                                            // changes while the vote is in flight. A rollback that
                                            // clears yourVote rebinds the row as unrated, which
                                            // unlocks it again.
                                            view.findViewById<RatingBar>(R.id.rating_bar)?.setIsIndicator(true)
                                        }
                                        // call API here. A vote with no answer to read (no
                                        // network, an error body of another shape) is rolled
                                        // back and told, so the stars can be set again.
                                        doAsync({
                                            post.yourVote = null
                                            view.context?.runOnUiThread {
                                                adapter.notifyItemChanged(position, post)
                                                onVoteError.invoke(getString(R.string.error_unexpected))
                                            }
                                        }) {
                                            // Runs on doAsync's background thread and sends the
                                            // whole-star value, for example 4.
                                            val response = PetShowRepository.vote(view.context, post.id, ceilRate.toInt())

                                            if (response.isSuccessful) {
                                                uiThread {
                                                    (response.body() as VoteResponse?)?.data?.run {
                                                        post.rate = this.rate
                                                        post.votes = this.votes
                                                        post.yourVote = ceilRate.toInt()
                                                        view.findViewById<TextView>(R.id.txt_overall_rating).visible()
                                                        view.findViewById<ProgressBar>(R.id.bar_overall_rating).visible()
                                                        adapter.notifyItemChanged(position, post)
                                                    }
                                                }

                                                // track rating petshow
                                                UserUtils.getPetShowStatus(view.context)?.current?.id?.let {
                                                    AnalyticsUtils.trackRatingForPetshow(
                                                        ceilRate.toInt(),
                                                        post.id,
                                                        it
                                                    )
                                                }

                                            } else if (response.errorBody() != null) {
                                                // The error body is expected as {"error":
                                                // "<string>"}, where the string is itself JSON with
                                                // "name" and, for a refusal, "message".
                                                // Any other shape makes JSONObject/getString throw
                                                // into the handler above.
                                                val error = response.errorBody()!!.string()
                                                val jsonObject = JSONObject(error)
                                                val errorString = jsonObject.getString("error")
                                                val errorJsonObject = JSONObject(errorString)
                                                val errorName = errorJsonObject.getString("name")
                                                // Error names are compared with string resources.
                                                // For an unverified email, the vote is undone
                                                // locally: the count is lowered by one and yourVote
                                                // is cleared. The row is then refreshed and
                                                // onEmailNotVerified is called.
                                                if (errorName == view.context.getString(R.string.error_email_not_verified)) {
                                                    post.votes --
                                                    post.yourVote = null
                                                    uiThread {
                                                        adapter.notifyItemChanged(position, post)
                                                    }
                                                    onEmailNotVerified.invoke()


                                                }
                                                else if(errorName == view.context.getString(R.string.error_device_already_voted)){
                                                    post.votes --
                                                    post.yourVote = null
                                                    val errorMessage  = errorJsonObject.getString("message")
                                                    uiThread {
                                                        adapter.notifyItemChanged(position, post)
                                                        onVoteError.invoke(errorMessage)
                                                    }


                                                } else {
                                                    // Any other refusal, such as a closed show, is
                                                    // rolled back and its message shown.
                                                    post.yourVote = null
                                                    val errorMessage = errorJsonObject.getString("message")
                                                    uiThread {
                                                        adapter.notifyItemChanged(position, post)
                                                        onVoteError.invoke(errorMessage)
                                                    }
                                                }



                                            }
                                        }
                                    }
                                }

                            }, 2000)

                        }

                    }
                }

            } else {
                // rated
                view.findViewById<RatingBar>(R.id.rating_bar).setIsIndicator(true)
                view.findViewById<TextView>(R.id.txt_overall_rating).visible()
                view.findViewById<ProgressBar>(R.id.bar_overall_rating).visible()
                view.findViewById<TextView>(R.id.txt_your_vote).visible()
                // Ranking
                val ranking = currentStandings.firstOrNull { it.id == post.id }?.ranking ?: post.ranking
                if (ranking > 0) {
                    view.findViewById<TextView>(R.id.txt_ranking)?.run {
                        visible()
                        text = view.context.getString(R.string.ranking, ranking)
                    }
                } else view.findViewById<TextView>(R.id.txt_ranking)?.gone()
            }
            // Rating text
            if (post.votes == 1L) {
                view.findViewById<TextView>(R.id.txt_overall_rating).text = view.context.getString(R.string.overall_rating_1_vote, NumberFormatter.formatOneDecimal(post.rate))

            } else {
                view.findViewById<TextView>(R.id.txt_overall_rating).text = view.context.getString(R.string.overall_rating, NumberFormatter.formatOneDecimal(post.rate), NumberFormatter.formatCount(post.votes))

            }
            // your vote
            post.yourVote?.let { view.findViewById<RatingBar>(R.id.rating_bar).rating = it.toFloat() } ?: run { view.findViewById<RatingBar>(R.id.rating_bar).rating = 0f }

            // Overall progress
            var progressColorResId = R.drawable.progress_bar_lightblue
            view.findViewById<ProgressBar>(R.id.bar_overall_rating)?.run {
                // The overall rate as a share of the bar's star count: a rate of 4.2 on 5 stars
                // gives 420 / 5 = 84.
                progress = ((post.rate * 100) / view.findViewById<RatingBar>(R.id.rating_bar)!!.numStars).toInt()
                // The drawable and the share colour below are reset to their light-blue defaults
                // on every bind. This way, tints from an earlier bind do not carry over when the
                // theme supplies no colour.
                progressDrawable = ContextCompat.getDrawable(view.context, progressColorResId)
            }

            view.findViewById<TextView>(R.id.txt_share).setTextColor(ContextCompat.getColor(view.context, R.color.lightBlue))

            // Listeners
            view.findViewById<TextView>(R.id.txt_share).setOnClickListener { view.context.share(post.publicUrl, AnalyticsUtils.ShareSource.SourcePetShowPost, AnalyticsUtils.ShareType.SharePetShowPost, post.id, post.posterPetUsername) }
            // The share and options handlers capture this post. With a null menuListener the
            // options click does nothing.
            view.findViewById<TextView>(R.id.txt_petshow_post_options).setOnClickListener { menuListener?.onPostOptionsMenuClick(it, post) }

            // skin
            UserUtils.getPetShowStatus(view.context)?.current?.newTheme?.run {
                mainColor?.run {
                    // Holds a parsed color int. A string that Color.parseColor cannot parse skips
                    // this color.
                    val colorResId = PetShowThemeUtil.parseColorOrNull(this, "mainColor") ?: return@run
                    view.findViewById<TextView>(R.id.txt_share).setTextColor(colorResId)
                    view.findViewById<ImageView>(R.id.img_share_arrow)?.drawable?.setTint(colorResId)
                    // overall rating
                    view.findViewById<ProgressBar>(R.id.bar_overall_rating)?.run {
                        // The progress drawable must be a LayerDrawable with at least two layers;
                        // layer 1 takes the main colour.
                        val background = progressDrawable as LayerDrawable
                        background.getDrawable(1).setColorFilter(colorResId, PorterDuff.Mode.SRC_ATOP)
                    }
                }
                // rating bar
                secondaryColor?.run {
                    val colorResId = PetShowThemeUtil.parseColorOrNull(this, "secondaryColor") ?: return@run
                    // Layer 2 of the star bar's LayerDrawable takes the secondary colour, so that
                    // drawable needs at least three layers.
                    view?.findViewById<RatingBar>(R.id.rating_bar)?.run {
                        val background = progressDrawable
                        (background as LayerDrawable).getDrawable(2)
                            .setColorFilter(colorResId, PorterDuff.Mode.SRC_ATOP)
                    }
                }
            }

            // small screen
            if (dpWidth <= view.context.resources.getInteger(R.integer.min_device_screen_width)) {
                view.findViewById<TextView>(R.id.txt_your_vote).gone()
            }
        }
    }

    /**
     * Binds the base image post, then the show strip using the holder's current adapterPosition.
     * It always returns true.
     */
    inner class PetShowImagePostViewHolder(itemView: View) : ImagePostViewHolder(itemView) {
        override fun bind(post: Post, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, menuListener: PostOptionsListener?, shareListener: ShareOptionsListener?, fromPetShow: Boolean, screenName: String, showFollowButton: Boolean, errorListener: (String) -> Unit): Boolean {
            super.bind(post, adapter, menuListener, shareListener, fromPetShow, screenName, showFollowButton,errorListener)
            bindPetShowInfo(post, adapter, itemView, adapterPosition)
            return true
        }
    }

    inner class PetShowVideoPostViewHolder(itemView: View) : VideoPostViewHolder(itemView) {
        override fun bind(post: Post, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, menuListener: PostOptionsListener?, shareListener: ShareOptionsListener?, fromPetShow: Boolean, canPlayVideos: Boolean, screenName: String, showFollowButton: Boolean, payloads: List<Any>?, errorListener: (String) -> Unit): Boolean {
            // A Post payload, as sent by the vote callbacks, redraws only the show strip from that
            // Post and skips the base bind. Any other payload, or none, falls through to the full
            // bind.
            if (payloads?.isNotEmpty() == true) {
                payloads.firstOrNull()?.let {
                    (it as? Post)?.let {
                        bindPetShowInfo(it, adapter, itemView, adapterPosition)
                        return true
                    }
                }
            }

            super.bind(post, adapter, menuListener, shareListener, fromPetShow, canPlayVideos, screenName, showFollowButton, payloads,errorListener)
            bindPetShowInfo(post, adapter, itemView, adapterPosition)
            return true
        }

        /**
         * Plays only when videos are allowed and more than 70% of the row is visible in its
         * parent. For example, 0.8 visible returns true, while exactly 0.7 returns false.
         */
        override fun wantsToPlay(): Boolean {
            var wants = false
            if (canPlayVideos) {
                wants = ToroUtil.visibleAreaOffset(this,itemView.parent) > 0.7
            }
            return wants
        }
    }
}
