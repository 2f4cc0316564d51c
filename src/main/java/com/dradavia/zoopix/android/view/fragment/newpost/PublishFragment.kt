/*
 * This fragment is the final "share" step of creating a post. It shows the edited photo thumbnail
 * or a muted looping video, together with a caption field that has a character counter and
 * mentions, the posting pet, a pet switcher, tags, category and pet show controls, additional info
 * and a share switch. Its activity-scoped view models carry the edited media, tags, hashtag and
 * additional info URL between this screen and its neighbours, and onPause writes the caption and
 * switch states back to mediaViewModel. The toolbar button starts createPost, which runs the
 * upload in the background. The posting and postLiveData observers then drive the progress
 * overlay, the re-enabling of the button and the navigation away. Video playback is started from
 * onResume through a delayed handler post, and onPause tears it down along with any pet show
 * countdown.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.extension.isVisible
import com.dradavia.zoopix.android.extension.setVisibility
import com.dradavia.zoopix.android.extension.showKeyboard
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.DateTimeUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.MentionsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.fragment.dialog.SwitchPetDialog
import com.dradavia.zoopix.android.view.viewmodel.MediaViewModel
import com.dradavia.zoopix.android.view.viewmodel.MyPetsViewModel
import com.dradavia.zoopix.android.view.viewmodel.NewPostViewModel
import com.dradavia.zoopix.android.view.viewmodel.PetTagsViewModel
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel
import com.dradavia.zoopix.android.view.viewmodel.PublishAdditionalInfoViewModel
import com.dradavia.zoopix.android.view.viewmodel.PublishViewModel
import com.dradavia.zoopix.android.view.viewmodel.SearchViewModel
import com.dradavia.zoopix.android.view.viewmodel.UserProfileViewModel
import com.zomato.photofilters.imageprocessors.Filter
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter

import java.util.Calendar

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.textColor

import timber.log.Timber

/**
 * Registering as MainActivity.OnBackPressedListener lets doBack swallow or redirect back presses
 * while a post is uploading or already finished.
 */
class PublishFragment : ZoopixFragment(), MainActivity.OnBackPressedListener {
    lateinit var viewModel: PublishViewModel
    lateinit var additionalInfoViewModel: PublishAdditionalInfoViewModel
    lateinit var searchViewModel: SearchViewModel
    private lateinit var profileViewModel: ProfileViewModel
    private lateinit var userProfileViewModel: UserProfileViewModel
    lateinit var mediaViewModel: MediaViewModel
    lateinit var petTagsViewModel: PetTagsViewModel
    lateinit var newPostViewModel: NewPostViewModel
    private lateinit var myPetsViewModel: MyPetsViewModel
    /**
     * Interval in milliseconds (15000 = 15 s), passed to PetShowCountdownTimer together with the
     * time left until the next show.
     */
    val TIME_LEFT_REFRESH_INTERVAL: Long = 15000
    /**
     * Null whenever no player exists; releasePlayer always resets it, which is what lets
     * initializePlayer build a fresh instance.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Lazy, so the Handler binds to the looper of the thread that first touches it; that is the
     * main thread, since only onResume and onPause reach it.
     */
    private val playHandler by lazy { Handler() }
    /**
     * Kept so onPause can cancel the pet show countdown started in setPetShowSwitch.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Becomes true only when posting reaches Done; onPause then restores the bottom navigation
     * that onResume hid.
     */
    private var showNavBottomOnExit = false

    companion object {
        const val TAG = "PublishFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment scope keeps posting state, categories and the created post private to this
        // screen, unlike the shared view models below.
        viewModel = ViewModelProviders.of(this).get(PublishViewModel::class.java)
        // The activity-scoped view models are shared with the media editing, tagging, pet and
        // additional info screens. They are assigned only when an activity is attached, and
        // everything after onCreate assumes they are.
        activity?.let {
            additionalInfoViewModel = ViewModelProviders.of(it).get(PublishAdditionalInfoViewModel::class.java)
            newPostViewModel = ViewModelProviders.of(it).get(NewPostViewModel::class.java)
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
            userProfileViewModel = ViewModelProviders.of(it).get(UserProfileViewModel::class.java)
            mediaViewModel = ViewModelProviders.of(it).get(MediaViewModel::class.java)
            petTagsViewModel = ViewModelProviders.of(it).get(PetTagsViewModel::class.java)
            myPetsViewModel = ViewModelProviders.of(it).get(MyPetsViewModel::class.java)
            searchViewModel = ViewModelProviders.of(it).get(SearchViewModel::class.java)
        }
    }

    override fun getContentName(): String = "posting"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_publish, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view,savedInstanceState)

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<View>(R.id.toolbar_publish) as? Toolbar)

        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        (requireView().findViewById<View>(R.id.toolbar_publish) as? Toolbar)?.title = ""

        // The toolbar's own title is blanked above, and the custom TextView inside the toolbar
        // layout carries the share label instead.
        requireView().findViewById<View>(R.id.toolbar_publish).run {
            findViewById<TextView>(R.id.txt_new_post_toolbar_title).text = getString(R.string.share)
        }

        // The caption field gets focus and the keyboard opens, so typing can start as soon as the
        // screen appears.
        requireView().findViewById<EditText>(R.id.txt_publish_title).requestFocus()
        activity?.let { it.showKeyboard(requireView().findViewById<EditText>(R.id.txt_publish_title)) }

        // The keyboard is hidden before createPost runs. While the state is Posting, the observe()
        // posting observer hides this button, which blocks repeat taps during an upload.
        requireView().findViewById<View>(R.id.toolbar_publish).run {
            findViewById<LinearLayout>(R.id.btn_new_post_toolbar_right).setOnClickListener {
                activity?.let { it.hideKeyboard() }
                createPost()
            }
        }

        // Nothing in this block runs without a context. Pet-dependent setup runs only when a
        // current pet exists: business pets get neither the pet switcher nor the zootivity entry,
        // and categories are loaded for every current pet.
        context?.let {
            val myCurrentPet = UserUtils.getCurrentPet(it)
            myCurrentPet?.run {
                if (isBusiness) {
                    requireView().findViewById<LinearLayout>(R.id.layout_switch_pet).gone()
                    requireView().findViewById<TextView>(R.id.txt_zootivity).gone()
                } else {
                    // If the pets list is already cached, the switcher is set up at once.
                    // Otherwise the list is loaded and observed, so refreshSwitchPet runs when it
                    // arrives.
                    myPetsViewModel.petsLiveData.value?.let { refreshSwitchPet(it) }  ?: run {
                        myPetsViewModel.loadMyPets()
                        observeMyPets()
                    }
                }
                viewModel.loadCategories(it, myCurrentPet)
            }
            // The preview gets the same brightness, contrast and saturation sub-filters that
            // getFinalBitmap applies to the full-size bitmap. The filtered thumbnail is preferred
            // over the raw one, and the adjustments run on a mutable ARGB_8888 copy.
            val myfilter = Filter()
            setSubFilters(myfilter)
            // Thumbnail to apply the adjustment sub-filters to
            val maybeBmp =
                    mediaViewModel.filteredBitmapThumbnail ?: mediaViewModel.bitmapThumbnail.value
            val bmp = myfilter.processFilter(maybeBmp?.copy(Bitmap.Config.ARGB_8888, true))

            // Publishing the adjusted thumbnail here lets the tag editor show the same image as
            // this preview.
            petTagsViewModel.image.value = bmp
            Glide.with(it).load(bmp)
                .into(requireView().findViewById<ImageView>(R.id.image_publish))
        }

        // The counter is set up before the caption is restored further down, so the restoring
        // setText already goes through its watcher.
        setupCharCounter()
        setPostingAs()

        // The image view is shown only for photo posts, when a thumbnail exists. The video view
        // and the audio row are shown only when a video URI is set.
        requireView().findViewById<ImageView>(R.id.image_publish)
                .setVisibility(mediaViewModel.bitmapThumbnail.value != null)

        requireView().findViewById<com.google.android.exoplayer2.ui.PlayerView>(R.id.video_publish)
                .setVisibility(mediaViewModel.videoFileUri != null)

        requireView().findViewById<LinearLayout>(R.id.audio_layout).setVisibility(mediaViewModel.videoFileUri != null)

        // Tagging pets is offered only for photo posts; the container is hidden whenever a video
        // is being posted.
        if(mediaViewModel.videoFileUri != null){
            requireView().findViewById<RelativeLayout>(R.id.tag_pet_container).gone()
        }else{
            requireView().findViewById<RelativeLayout>(R.id.tag_pet_container).visible()
        }
        // Nothing happens on tap until a category has been loaded; after that, the tap reopens the
        // additional info screen for that category.
        requireView().findViewById<LinearLayout>(R.id.layout_additional_info).setOnClickListener({
            viewModel.categoryLiveData.value?.let {category->
                NavigatorUtils.navigateToAdditionalInfo(context as AppCompatActivity, category)
            }
        })
        // This is checked once, against the category already loaded at this point. Only the two
        // named categories show the additional info row, with that category's icon.
        viewModel.categoryLiveData.value?.let { category ->
            if (category.name == "Zoopermart" || category.name == "Adoptable") {
                requireView().findViewById<LinearLayout>(R.id.layout_additional_info).visible()
                with(Glide.with(requireView().findViewById<ImageButton>(R.id.img_category_selected))) {
                    this.load(category.additionalInfoIcon).into(requireView().findViewById<ImageButton>(R.id.img_category_selected))
                }
            }
        }
        // The tag editor is opened with null and the same string as TAG as its arguments.
        requireView().findViewById<RelativeLayout>(R.id.tag_pet_container).setOnClickListener {
            NavigatorUtils.navigateToEditTags(context as AppCompatActivity,null,"PublishFragment")
        }
        // The caption that onPause saved is restored here, so returning from the tag or additional
        // info screens keeps the text.
        requireView().findViewById<EditText>(R.id.txt_publish_title).setText(mediaViewModel.title)

        // Any touch on the caption hides the zootivities list and brings back the options
        // container.
        requireView().findViewById<EditText>(R.id.txt_publish_title).setOnTouchListener { v, event ->
            requireView().findViewById<RecyclerView>(R.id.zootivities_list)?.gone()
            requireView().findViewById<LinearLayout>(R.id.publish_options_container)?.visible()
            // While the caption has focus, the parent is told not to intercept touches, so the
            // multi-line field can scroll its own text. An ACTION_SCROLL event hands interception
            // back to the parent and is consumed. Every other event returns false, so the EditText
            // still handles it normally.
            if (requireView().findViewById<EditText>(R.id.txt_publish_title).hasFocus()) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_SCROLL -> {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }

        // The share switch is restored from the value onPause saved.
        requireView().findViewById<SwitchCompat>(R.id.switch_share_facebook).isChecked = mediaViewModel.share

        // The observers are bound to viewLifecycleOwner, so this must run after the view exists.
        observe()

        // These views are passed to MentionsUtils along with the mentions list, the caption field,
        // the shared length limit and the value 8. The tag container is added only when it is
        // visible, which is for photo posts only.
        var views = arrayOf<View>(requireView().findViewById(R.id.publish_options_container), requireView().findViewById(R.id.share_facebook_container))
        if (requireView().findViewById<RelativeLayout>(R.id.tag_pet_container).isVisible()) {
            views = views.plus(requireView().findViewById<RelativeLayout>(R.id.tag_pet_container))
        }
        MentionsUtils(
            this@PublishFragment,
            requireView().findViewById(R.id.mentions_list),
            requireView().findViewById(R.id.txt_publish_title),
            resources.getInteger(R.integer.post_title_and_comments_max_length),
            views,
            8
        )

        requireView().findViewById<TextView>(R.id.txt_zootivity).setOnClickListener(ZootivitySearchClickListener(this))
        // A hashtag carried from the new-post flow prefills the caption only when the caption is
        // empty or blank. A trailing space is added and the cursor is placed after it: for
        // example, "#dogs" becomes "#dogs " with the selection at 6.
        val hashtag = newPostViewModel.hashTag.value
        if (hashtag != null) {
            if (requireView().findViewById<EditText>(R.id.txt_publish_title).text.isNullOrBlank()) {
                requireView().findViewById<EditText>(R.id.txt_publish_title).setText("$hashtag ")
                requireView().findViewById<EditText>(R.id.txt_publish_title).setSelection(hashtag.length + 1)
            }
        }
    }

    /**
     * The counter starts at 0 and is then rewritten on every change with the caption's length and
     * the maximum from resources. This includes the setText calls in onViewCreated, so a restored
     * caption shows its real length.
     */
    private fun setupCharCounter() {
        requireView().findViewById<TextView>(R.id.txt_char_count)?.text =
            getString(
                R.string.comment_length,
                0,
                resources.getInteger(R.integer.post_title_and_comments_max_length)
            )

        val textWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                requireView().findViewById<TextView>(R.id.txt_char_count)?.text =
                        getString(R.string.comment_length, s.length, resources.getInteger(R.integer.post_title_and_comments_max_length))
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        }

        requireView().findViewById<EditText>(R.id.txt_publish_title)?.addTextChangedListener(textWatcher)
    }

    /**
     * The switcher row appears only when the user has more than one pet; with zero or one pet it
     * is hidden. The dialog is told not to offer adding a pet, and the analytics event is tagged
     * "posting".
     */
    private fun refreshSwitchPet(myPets: List<Pet>) {
        if (myPets.size > 1) {
            requireView().findViewById<LinearLayout>(R.id.layout_switch_pet)?.run {
                visible()
            }
            requireView().findViewById<ImageButton>(R.id.img_button_switch_pet)?.run {
                setOnClickListener {
                    val dialog = SwitchPetDialog()
                    val bundleDialog = Bundle()
                    bundleDialog.putBoolean("show add pet", false)
                    dialog.arguments = bundleDialog
                    dialog.show(fragmentManager, "switchPet Dialog")
                    AnalyticsUtils.trackCustomEventSwitchPet("posting")
                }
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_switch_pet)?.run {
                gone()
            }
        }
    }
    /**
     * The observer is tied to the view lifecycle, and null emissions are ignored.
     */
    private fun observeMyPets() {
        myPetsViewModel.petsLiveData.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                refreshSwitchPet(it)
            }
        })
    }
    /**
     * The bottom navigation is hidden while this screen is shown. The video is restarted on every
     * resume because onPause releases the player. The pet show switch is configured only when the
     * loaded category is named "Pet Show".
     */
    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.apply {
            setShowNavBottom(false)
            showBottomBar(false)
        }

        if (mediaViewModel.videoFileUri != null) playVideo()
        viewModel.categoryLiveData.value?.let { category ->
            if (category.name == "Pet Show") setPetShowSwitch()
        }
    }

    /**
     * Pending callbacks are removed before the player is released, so a delayed playVideo runnable
     * cannot recreate the player after the pause. The countdown is cancelled as well.
     */
    override fun onPause() {
        activity?.let { it.hideKeyboard() }
        playHandler.removeCallbacksAndMessages(null)
        releasePlayer()
        countDownTimer?.cancel()

        // preserve data
        mediaViewModel.title = requireView().findViewById<EditText>(R.id.txt_publish_title).text?.toString()
        // The caption, the share flag and the inverse of the pet show switch are stored in
        // mediaViewModel, which outlives this fragment's view.
        mediaViewModel.share = requireView().findViewById<SwitchCompat>(R.id.switch_share_facebook).isChecked
        mediaViewModel.uncheckedPetShow = requireView().findViewById<SwitchCompat>(R.id.switch_petshow_category).isChecked.not()

        (activity as? MainActivity)?.apply {
            // The bottom navigation is restored only after a completed post; otherwise it stays
            // hidden on exit.
            if (showNavBottomOnExit) {
                setShowNavBottom(true)
                showBottomBar(true)
            }
        }
        super.onPause()
    }

    /**
     * Back is ignored while the state is Posting, and goes to the feed once the state is Done.
     * With no state, Error or any other state, the default back handling of ZoopixFragment runs.
     */
    override fun doBack() {
        viewModel.posting.value?.let { postState ->
            when (postState) {
                // nothing if posting
                PublishViewModel.PostingState.Posting -> return@doBack

                // if already posted, go back to Feed
                PublishViewModel.PostingState.Done -> {
                    // The exception is created and logged only when at least one Timber tree is
                    // planted.
                    if (Timber.treeCount() > 0) {
                        Timber.e(IllegalStateException(), "Back pressed on Publish fragment with PostingState = Done")
                    }
                    (activity as? MainActivity)?.goToFeed()
                    return@doBack
                }
                else -> {
                }
            }
        }

        super.doBack()
    }

    private fun observe() {
        // Posting hides the post button and shows the progress overlay, and Error reverses both.
        // Done only sets the flag that onPause reads, and all other states are ignored.
        viewModel.posting.observe(viewLifecycleOwner, Observer {
            it?.let {
                when (it) {
                    PublishViewModel.PostingState.Posting -> {
                        requireView().findViewById<View>(R.id.toolbar_publish)?.run {
                            findViewById<LinearLayout>(R.id.btn_new_post_toolbar_right)?.run {
                                gone()
                            }
                        }
                        requireView().findViewById<RelativeLayout>(R.id.progress_publish_container)?.visible()
                    }
                    PublishViewModel.PostingState.Done -> {
                        showNavBottomOnExit = true
                    }
                    PublishViewModel.PostingState.Error -> {
                        requireView().findViewById<View>(R.id.toolbar_publish)?.run {
                            findViewById<LinearLayout>(R.id.btn_new_post_toolbar_right)?.run {
                                visible()
                            }
                        }
                        requireView().findViewById<RelativeLayout>(R.id.progress_publish_container)?.gone()
                    }
                    else -> {
                    }
                }
            }
        })

        // Every emission, including null, shows the post button again.
        viewModel.postLiveData.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<View>(R.id.toolbar_publish)?.run {
                findViewById<LinearLayout>(R.id.btn_new_post_toolbar_right)?.run {
                    visible()
                }
            }
            // For a non-null post, its image is loaded into an invisible ImageView at LARGE size
            // and the user's profile data source is invalidated. The user is then taken to the pet
            // show if the flow started there, and to the feed otherwise.
            it?.let {
                context?.let { context ->
                    ImageUtils.loadImgPostWithThumb(context, it.image, requireView().findViewById<ImageView>(R.id.invisible_image), ImageSize.LARGE)
                }

                // Refresh user's timeline according to new post
                userProfileViewModel.invalidateDataSource()

                // Take to petshow/feed depending on where they were when they created post
                if (newPostViewModel.fromPetshow?.value == true) {
                    (activity as? MainActivity)?.goToPetshow()
                } else {
                    (activity as? MainActivity)?.goToFeed()
                }
            }
        })

        viewModel.categoryLiveData.observe(viewLifecycleOwner, CategoryObserver(this))

        // A null value leaves the text unchanged, which is the value toggleCategory posts on
        // uncheck. An empty string shows the add_url prompt, and any other string is shown as it
        // is.
        additionalInfoViewModel.additionalInfoUrl.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                if (it.isNotEmpty()) {
                    requireView().findViewById<TextView>(R.id.txt_additional_info_url).text = it
                } else {
                    requireView().findViewById<TextView>(R.id.txt_additional_info_url).text = context?.getString(R.string.add_url)
                }
            }
        })

        // Each non-null profile update rewrites the "@username" line from the current pet.
        profileViewModel.profile.observe(viewLifecycleOwner, Observer {
            it?.let {
                setPostingAs()
            }
        })

        // The counter is hidden for a null or empty tag list. Otherwise it shows the pets plural
        // for the count: three tags select the quantity form for 3, with 3 as the argument.
        petTagsViewModel.petTags.observe(viewLifecycleOwner, Observer {
            if (it == null || it.isEmpty()) {
                requireView().findViewById<TextView>(R.id.tag_counter).gone()
            } else {
                requireView().findViewById<TextView>(R.id.tag_counter).text =
                        resources.getQuantityString(R.plurals.pets, it.size, it.size)
            }
        })
    }

    /**
     * When the current show is open, the theme title is shown, or the title and timer are hidden
     * if the title is missing or blank. Colour strings are applied only when they are non-blank,
     * and they must be in a format Color.parseColor accepts, or it throws. When no show is open,
     * the switch is disabled and, if a next show with a theme exists, a countdown is shown.
     */
    internal fun setPetShowSwitch() {
        context?.let { context ->
            UserUtils.getPetShowStatus(context)?.let { petShowStatus ->
                val current = petShowStatus.current
                if (current != null && current.isOpen) {
                    current.newTheme?.let { theme ->
                        theme.title?.let { title ->
                            if (title.isNotBlank())
                                requireView().findViewById<TextView>(R.id.txt_petshow_theme_name).text =
                                        theme.title
                            else {
                                requireView().findViewById<TextView>(R.id.txt_petshow_theme_name).gone()
                                requireView().findViewById<TextView>(R.id.txt_petshow_timer).gone()
                            }
                        } ?: run {
                            requireView().findViewById<TextView>(R.id.txt_petshow_theme_name).gone()
                            requireView().findViewById<TextView>(R.id.txt_petshow_timer).gone()
                        }
                        theme.textColors?.colorPetShowTitle?.let {
                            if (it.isNotBlank())
                                requireView().findViewById<TextView>(R.id.txt_petshow_theme_name)
                                    .textColor = Color.parseColor(it)
                        }
                        theme.textColors?.colorPetShowLogo?.let {
                            if (it.isNotBlank()) {
                                requireView().findViewById<TextView>(R.id.txt_petshow).textColor = Color.parseColor(it)
                            }
                        }
                    }
                } else {
                    requireView().findViewById<SwitchCompat>(R.id.switch_petshow_category).isEnabled = false
                    petShowStatus.next?.let { next ->
                        next.newTheme?.let { theme ->
                            requireView().findViewById<TextView>(R.id.txt_petshow_theme_name).text =
                                    context.getString(R.string.next_show_in_colon)
                            // This is the time from now until the next show in milliseconds: a
                            // show starting in 90 minutes gives 5,400,000. It is negative if
                            // startAt has already passed.
                            val milisTillNextShow = next.startAt.time - Calendar.getInstance().time.time
                            requireView().findViewById<TextView>(R.id.txt_petshow_timer).text =
                                    DateTimeUtils.formatTimeLeft(context, milisTillNextShow, true)

                            // The initial text is set just above, and the timer started here is
                            // stored so onPause can cancel it.
                            countDownTimer =
                                    PetShowCountdownTimer(theme,milisTillNextShow, milisTillNextShow, TIME_LEFT_REFRESH_INTERVAL, next, context,this).start()
                            requireView().findViewById<TextView>(R.id.txt_petshow_timer).visible()
                            // A non-blank theme title replaces the generic "next show in" label
                            // with the titled x_show_in string.
                            theme.title?.let {
                                if (it.isNotBlank())
                                    requireView().findViewById<TextView>(R.id.txt_petshow_theme_name).text =
                                            context.getString(R.string.x_show_in, it)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Nothing is shown until both a context and a current pet exist; the username is formatted
     * with the at_text string.
     */
    private fun setPostingAs() {
        context?.let {
            val currentPet = UserUtils.getCurrentPet(it)
            currentPet?.let {
                requireView().findViewById<TextView>(R.id.txt_posting_username).text =
                        getString(R.string.at_text, currentPet.username)
            }
        }
    }

    /**
     * Checking the category opens the additional info screen only if the category has an
     * additionalInfoParamName. Unchecking clears the URL and hides the row. postValue delivers the
     * null later on the main thread, where the URL observer ignores it.
     */
    internal fun toggleCategory(isChecked: Boolean) {
        viewModel.categoryLiveData.value?.let { category ->
            if (isChecked) {
                if (category.additionalInfoParamName != null) {
                    NavigatorUtils.navigateToAdditionalInfo(context as AppCompatActivity, category)
                }
            } else {
                // Category unchecked
                // Clear the URL to start fresh next time they check this category
                additionalInfoViewModel.additionalInfoUrl.postValue(null)

                requireView().findViewById<LinearLayout>(R.id.layout_additional_info).gone()
            }
        }
    }

    /**
     * Player setup is deferred by 300 ms through playHandler, so onPause can cancel it. The video
     * plays muted and loops through LoopingMediaSource. It starts only if userVisibleHint is true;
     * otherwise it is prepared but paused.
     */
    private fun playVideo () {
        playHandler.postDelayed({
            initializePlayer()
            player?.volume = 0f
        context?.let {context ->
                val userAgent = Util.getUserAgent(context, SystemUtils.getApplicationName(context))
                val dataSourceFactory = DefaultDataSourceFactory(context, userAgent)
                val videoSource: MediaSource = ExtractorMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaViewModel.videoFileUri)
                val loopingSource = LoopingMediaSource(videoSource)
                player?.prepare(loopingSource)
                player?.playWhenReady = userVisibleHint
            }

        }, 300)
    }


    /**
     * releasePlayer runs first and sets player to null, so a new player is built whenever a
     * context exists. The new player is attached to the PlayerView, and a playback error releases
     * it.
     */
    private fun initializePlayer() {
        releasePlayer()
        if (player == null && context != null) {
            player = ExoPlayerFactory.newSimpleInstance(context, DefaultTrackSelector())
            val playerView = requireView().findViewById<PlayerView>(R.id.video_publish)
            playerView?.player = player
            player?.addListener(object : Player.EventListener {
                override fun onPlayerError(error: ExoPlaybackException) {
                    super.onPlayerError(error)
                    releasePlayer()
                }
            })
        }
    }

    /**
     * This does nothing when no player exists. Otherwise it stops playback, releases the player
     * and clears the field so a later initializePlayer can start over.
     */
    private fun releasePlayer() {
        player?.playWhenReady = false
        player?.release()
        player = null
    }

    /**
     * The share flag is read here on the main thread before any background work. If neither a
     * bitmap nor a video URI is set, nothing happens and the posting state is left unchanged.
     */
    private fun createPost() {
        val share: Boolean = requireView().findViewById<SwitchCompat>(R.id.switch_share_facebook)?.isChecked ?: false
        // Photo
        mediaViewModel.bitmap?.let {originalBitmap->
            viewModel.posting.postValue(PublishViewModel.PostingState.Posting)
            // Each branch shows the indeterminate bar and the "posting" text, hides the
            // determinate bar and then hands the media, this fragment and the share flag to a
            // background task.
            requireView().findViewById<TextView>(R.id.txt_posting)?.text = getString(R.string.posting)
            requireView().findViewById<ProgressBar>(R.id.indeterminate_progress_indicator)?.visible()
            requireView().findViewById<TextView>(R.id.txt_posting)?.visible()
            requireView().findViewById<ProgressBar>(R.id.progress_indicator)?.gone()
            doAsync(task = CreatePostAsyncLambda(originalBitmap, this@PublishFragment, share))
        }

        // Video
        mediaViewModel.videoFileUri?.let {videoFileUri->
            viewModel.posting.postValue(PublishViewModel.PostingState.Posting)
            requireView().findViewById<TextView>(R.id.txt_posting)?.text = getString(R.string.posting)
            requireView().findViewById<ProgressBar>(R.id.indeterminate_progress_indicator)?.visible()
            requireView().findViewById<TextView>(R.id.txt_posting)?.visible()
            requireView().findViewById<ProgressBar>(R.id.progress_indicator)?.gone()
            doAsync(task = CreatePostWorker(videoFileUri, this@PublishFragment, share))
        }
    }
    /**
     * The user's chosen filter runs first on an ARGB_8888 copy, or the copy is used as it is when
     * no filter is set. System.gc is then requested, and the adjustment sub-filters from
     * setSubFilters are applied last, matching the thumbnail preview.
     */
    internal fun getFinalBitmap (originalBitmap: Bitmap): Bitmap {
        val mFilterBitmap = mediaViewModel.filter?.processFilter(originalBitmap.copy(Bitmap.Config.ARGB_8888, true)) ?: originalBitmap.copy(Bitmap.Config.ARGB_8888, true)
        System.gc()
        val myfilter = Filter()

        setSubFilters(myfilter)
        return myfilter.processFilter(mFilterBitmap)

    }


    /**
     * Each sub-filter is added only when its value differs from 0, 1.0f or 1.5f respectively, and
     * always in the order brightness, contrast, saturation. For example, brightness 0, contrast
     * 1.2f and saturation 1.5f add only the contrast sub-filter.
     */
    private fun setSubFilters(myfilter: Filter) {
        if (mediaViewModel.brightnessFinal != 0)
            myfilter.addSubFilter(BrightnessSubFilter(mediaViewModel.brightnessFinal))
        if (mediaViewModel.contrastFinal != 1.0f)
            myfilter.addSubFilter((ContrastSubFilter(mediaViewModel.contrastFinal)))
        if (mediaViewModel.saturationFinal != 1.5f)
            myfilter.addSubFilter(SaturationSubfilter(mediaViewModel.saturationFinal))
    }
}
