/*
 * Provides the screen for editing an existing post's title and, for the "needsLove" and
 * "zoopermart" categories, an extra URL. The post arrives as a Parcelable argument in onCreate,
 * and onViewCreated fills and wires the views from it. The extra URL lives in an activity-scoped
 * view model, which this fragment seeds, reads on save and clears in onDestroy. Saving sends the
 * edited values through MyPostsRepository and copies the server's reply back onto the same Post
 * object. Back presses go through doBack, which asks for confirmation when hasUnsavedChanges finds
 * edits; every way out ends in exit.
 */
package com.dradavia.zoopix.android.view.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.MyPostsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.MentionsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.SearchCategoryUtil
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.viewmodel.PublishAdditionalInfoViewModel
import org.jetbrains.anko.backgroundDrawable

class EditPostFragment : ZoopixFragment(), MainActivity.OnBackPressedListener {

    /**
     * Set once in onCreate from the arguments. After a successful save its fields are overwritten
     * in place, so any other holder of this same instance sees the new values.
     */
    private var post: Post? = null
    /**
     * Obtained from the activity rather than the fragment, so its URL survives navigating to other
     * screens in the same activity and back. It is cleared in onDestroy.
     */
    private lateinit var additionalInfoViewModel : PublishAdditionalInfoViewModel

    override fun getContentName() = "edit_post"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            post = it.getParcelable(ARG_POST)
            // If arguments are present but hold no post under ARG_POST, creation fails here.
            post ?: throw IllegalStateException("Post must not be null")
        }
        activity?.let {
            additionalInfoViewModel = ViewModelProviders.of(it).get(PublishAdditionalInfoViewModel::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_post, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? MainActivity)?.showBottomBar(false)

        requireView().findViewById<TextView>(R.id.toolbar_title).text =
            resources.getString(R.string.title_edit_post)

        (activity as? AppCompatActivity)?.setSupportActionBar(requireView().findViewById(R.id.toolbar_back))

        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Hides the keyboard as soon as the title field loses focus.
        requireView().findViewById<EditText>(R.id.edit_title).setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                (activity as? AppCompatActivity)?.hideKeyboard(v)
            }
        }

        post?.apply {
            // Adjust constraint image ratio
            if (image?.large != null) {
                // Applied only when a large image exists. The ratio string is width:height, so a
                // 1080x1350 image gives "1080:1350", and the view keeps that shape whatever its
                // width.
                val layoutParams = requireView().findViewById<ImageView>(R.id.img_post).layoutParams as ConstraintLayout.LayoutParams

                layoutParams.dimensionRatio = "$imageWidth:$imageHeight"
            }
            // Load Image
            context?.let {
                ImageUtils.loadImgPostWithThumb(
                    it,
                    image,
                    requireView().findViewById(R.id.img_post),
                    ImageSize.LARGE
                )
            }

            // Starts the counter at 0. The real length appears once setText below fires the
            // watcher.
            requireView().findViewById<TextView>(R.id.txt_char_count).text = getString(
                R.string.comment_length,
                0,
                resources.getInteger(R.integer.post_title_and_comments_max_length)
            )

            val textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    requireView().findViewById<TextView>(R.id.txt_char_count).text = getString(
                        R.string.comment_length,
                        s.length,
                        resources.getInteger(R.integer.post_title_and_comments_max_length)
                    )
                }

                override fun afterTextChanged(s: Editable) {}
            }

            requireView().findViewById<EditText>(R.id.edit_title)
                .addTextChangedListener(textWatcher)

            // Folds over links in order, replacing every occurrence of each link's placeholder
            // with its url. A link with placeholder P and url U turns each P in the title into U.
            // A null title stays null.
            val updatedTitle = title?.let { postTitle ->
                links.fold(postTitle) { acc, link -> acc.replace(link.placeholder, link.url) }
            }

            requireView().findViewById<EditText>(R.id.edit_title)
                .setText(updatedTitle)

            requireView().findViewById<Button>(R.id.btn_save_edit).setOnClickListener {
                attemptSavePost()
            }

            requireView().findViewById<Button>(R.id.btn_cancel_edit).setOnClickListener {
                doBack()
            }

            // Built with the title field, the suggestion list, the same length limit as the
            // counter and the media container.
            MentionsUtils(
                this@EditPostFragment,
                requireView().findViewById(R.id.mentions_list),
                requireView().findViewById(R.id.edit_title),
                resources.getInteger(R.integer.post_title_and_comments_max_length),
                arrayOf(requireView().findViewById(R.id.post_media_container)),
                8
            )

            if(videoUrl == null){
                val textTags = this.petPhotoTags
                // A null or empty tag list shows the "add" prompt. Otherwise the text shows the
                // tag count, e.g. three tags give pet_tags formatted with 3.
                if(textTags == null || textTags.isEmpty()){
                    requireView().findViewById<TextView>(R.id.txt_pet_tags)?.text = getString(R.string.add_pet_tag)
                }else{
                    requireView().findViewById<TextView>(R.id.txt_pet_tags)?.text = getString(
                        R.string.pet_tags, (this.petPhotoTags?: mutableListOf()).size)
                }

                requireView().findViewById<TextView>(R.id.txt_pet_tags)?.visible()

                // Tags can only be edited for posts without a video. Video posts show the video
                // icon instead.
                requireView().findViewById<TextView>(R.id.txt_pet_tags)?.setOnClickListener {
                    editTags(this)
                }
            }else{
                requireView().findViewById<ImageView>(R.id.img_video_icon)?.visible()
            }

            if (category == "needsLove") {

                // Seeds the URL only when none is held. A URL already changed on the
                // additional-info screen is therefore not overwritten when this view is rebuilt on
                // return. postValue applies the value later on the main thread.
                if(additionalInfoViewModel.additionalInfoUrl.value == null) {
                    additionalInfoViewModel.additionalInfoUrl.postValue(needsLoveURL)
                }

                context?.let {
                    // Only "needsLove" gets the red rounded background. "zoopermart" keeps the
                    // layout's default look.
                    requireView().findViewById<TextView>(R.id.txt_edit_url)
                        .backgroundDrawable = ContextCompat.getDrawable(it, R.drawable.background_rounded_red)
                }
                requireView().findViewById<TextView>(R.id.txt_edit_url).setOnClickListener {
                    (context as? AppCompatActivity)?.let {
                        NavigatorUtils.navigateToAdditionalInfo(it, SearchCategoryUtil.categoryNeedsLove)
                    }
                }
                requireView().findViewById<TextView>(R.id.txt_edit_url).visible()
            }
            else if(category == "zoopermart")
            {
                if(additionalInfoViewModel.additionalInfoUrl.value == null) {
                    additionalInfoViewModel.additionalInfoUrl.postValue(zoopermartURL)
                }
                requireView().findViewById<TextView>(R.id.txt_edit_url).setOnClickListener {
                    (context as? AppCompatActivity)?.let {
                        NavigatorUtils.navigateToAdditionalInfo(it, SearchCategoryUtil.categoryZoopermart)
                    }
                }
                requireView().findViewById<TextView>(R.id.txt_edit_url).visible()
            }
        }
    }

    /**
     * Opens the tag editor for the given post. The result is always true.
     */
    private fun editTags(post: Post): Boolean {

        context.let {
            NavigatorUtils.navigateToEditTags(it as AppCompatActivity, post)
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.apply {
            // Hides the bottom navigation while the screen is visible. onDestroy restores it.
            showNavBottom = false
            showBottomBar(false)
        }
    }

    override fun onPause() {
        super.onPause()
        (activity)?.apply {
            hideKeyboard()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        (activity as? MainActivity)?.apply {
            showNavBottom = true
            showBottomBar(true)
        }
        // Clears the shared URL so the seeding check in onViewCreated fills it again from the next
        // post edited in this activity.
        additionalInfoViewModel.additionalInfoUrl.postValue(null)
    }

    private fun attemptSavePost() {
        activity?.hideKeyboard()
        context?.let { context ->
            showProgress(true)

            val postTitle = requireView().findViewById<EditText>(R.id.edit_title).text.toString()

            post?.let { post ->

                val newUrl = if (post.category != "needsLove" && post.category != "zoopermart") {
                    null
                } else {
                    additionalInfoViewModel.additionalInfoUrl.value
                }

                // The single edited URL goes to whichever field matches the category. A
                // "needsLove" post sends (newUrl, null), a "zoopermart" post sends (null, newUrl).
                val needsLoveUrl = if(post.category != "needsLove") null else newUrl
                val zoopermartUrl = if(post.category != "zoopermart") null else newUrl

                MyPostsRepository.updatePost(
                    context,
                    post.posterPetId,
                    post.id,
                    postTitle,
                    needsLoveUrl,
                    zoopermartUrl,
                    { response ->
                        this@EditPostFragment.context?.let {
                            // The context check drops the result if the fragment is no longer
                            // attached. On success, fields from the response body are copied onto
                            // the post before leaving. On an HTTP error the progress indicator is
                            // simply hidden again.
                            if (response.isSuccessful) {
                                response.body()?.data?.apply {
                                    post.title = title
                                    post.zoopermartURL = zoopermartURL
                                    post.needsLoveURL = needsLoveURL
                                    post.links = links
                                    post.commentsCount = commentsCount
                                    post.licksCount = licksCount
                                    post.firstComment = firstComment
                                }
                                exit()

                                AnalyticsUtils.trackCustomEventEditPost("saved")
                            } else {
                                showProgress(false)
                            }
                        }
                    },
                    {
                        // Failure callback: shows the exception message, or a generic one when it
                        // has none, and stops the progress indicator.
                        val message = it.message ?: getString(R.string.error_unexpected)
                        this@EditPostFragment.context?.let {
                            showErrorDialog(getString(R.string.validation_error), message)
                            showProgress(false)
                        }
                    })
            }
        }
    }

    /**
     * Reports a change when either the title text or the category URL differs from the post. For
     * categories without a URL the original is null, so only a non-blank view-model value counts.
     */
    private fun hasUnsavedChanges(): Boolean {
        return itemHasChanges(
            post?.title,
            requireView().findViewById<EditText>(R.id.edit_title).text.toString()
        ) || itemHasChanges(
            if(post?.category == "needsLove") {
                post?.needsLoveURL
            } else if(post?.category == "zoopermart") {
                post?.zoopermartURL
            } else {
                null
            },
            additionalInfoViewModel.additionalInfoUrl.value
        )
    }

    /**
     * A null original counts as changed only for non-blank input: null vs "" or "  " gives false,
     * null vs "a" gives true. Otherwise the check is plain inequality, so "a" vs "a" gives false.
     */
    private fun itemHasChanges(original: String?, edited: String?): Boolean {
        return if (original == null) {
            edited != null && edited.isNotBlank()
        } else original != edited
    }

    /**
     * With unsaved edits, leaving waits for the user to confirm the exit dialog. Either way the
     * event is tracked as "cancelled".
     */
    override fun doBack() {
        if (hasUnsavedChanges())
            showExitDialog(message = R.string.message_exit_edit_post) {
                exit()

                AnalyticsUtils.trackCustomEventEditPost("cancelled")
            }
        else {
            exit()

            AnalyticsUtils.trackCustomEventEditPost("cancelled")
        }
    }

    /**
     * Restores the bottom bar and hides the keyboard, then calls the inherited doBack directly.
     * This skips this class's unsaved-changes check, which is why the save path can leave through
     * it.
     */
    private fun exit() {
        (activity as? MainActivity)?.apply {
            showBottomBar(true)
        }
        activity?.hideKeyboard()
        super.doBack()
    }

    companion object {
        /**
         * Bundle key under which the caller must put the Parcelable Post read in onCreate.
         */
        val ARG_POST = "post"
    }
}
