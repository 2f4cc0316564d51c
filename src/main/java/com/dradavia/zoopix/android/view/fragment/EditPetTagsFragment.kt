/*
 * Lets the user place, move and remove pet tags on a post image, either for an existing post or
 * for a new upload that has no post yet. The tag lists live in an activity-scoped
 * PetTagsViewModel: petTags holds the working list and originalPetTags a snapshot taken once, used
 * to detect and revert changes. onViewCreated seeds these lists, sizes the image and tag overlay,
 * and wires listener objects that PetTagsUtil calls back on tap, delete and move. observe()
 * redraws the overlay whenever petTags changes. Saving either sends the tags to MyPostsRepository
 * or just exits, and exit() decides which list ends up on the post.
 */
package com.dradavia.zoopix.android.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.PetTag
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.MyPostsRepository
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.PetTagsUtil
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.viewmodel.PetTagsViewModel

class EditPetTagsFragment : ZoopixFragment(), MainActivity.OnBackPressedListener{

    /**
     * Both come from the fragment arguments under ARG_POST and ARG_ORIGIN; a null post means the
     * screen is tagging a new upload.
     */
    private var post: Post? = null
    private var origin: String? = null
    /**
     * Taken from the activity's ViewModelProvider, so the same instance and its lists are shared
     * with the other fragments of that activity.
     */
    private lateinit var petTagsViewModel: PetTagsViewModel
    private lateinit var addPetTagsListener: PetTagsUtil.Companion.AddPetTagsListener
    private lateinit var deletePetTagsListener: PetTagsUtil.Companion.DeletePetTagsListener
    private lateinit var movePetTagsListener: PetTagsUtil.Companion.MovePetTagListener
    /**
     * Kept on the fragment instance rather than the view, so the baseline snapshot is taken once
     * even if onViewCreated runs again for the same fragment.
     */
    var tagsInitialized = false
    /**
     * Set only after a successful save; exit() reads it to choose between keeping the edited tags
     * and reverting to the original ones.
     */
    var saved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            post = it.getParcelable(ARG_POST)
            origin = it.getString(ARG_ORIGIN)
        }

        activity?.let {
            petTagsViewModel = ViewModelProviders.of(it).get(PetTagsViewModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_post_tags, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let {
            view.findViewById<ImageView>(R.id.ic_bone)?.setImageDrawable(AppCompatResources.getDrawable(it, R.drawable.ic_tag_bone))
        }
        val mActivity = activity as? MainActivity
        mActivity?.showBottomBar(false)
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar_back))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The observer is registered before the listeners below are assigned; LiveData delivers to
        // it only once the view lifecycle is started, which comes after this method returns.
        observe()
        // If Edit post tags
        if (post != null) {
            // Seeds the lists only when the ViewModel is still empty, so edits already in petTags
            // are not overwritten when the view is built again.
            if (petTagsViewModel.petTags.value == null && post?.petPhotoTags != null) {
                // A new list is built so that filtering in petTags does not change the post's own
                // list; the PetTag objects inside are still shared.
                petTagsViewModel.petTags.value = ArrayList(post!!.petPhotoTags!!)
                initializeOriginalList(post!!.petPhotoTags!!)
            }

            // The ratio string is width:height, for example 1080:1350, and is applied to both the
            // image and the overlay so that tag coordinates map onto the same area.
            if (post?.image != null && post?.image!!.large != null) {
                val img = requireView().findViewById<ImageView>(R.id.img_post)
                (img.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio =
                    post?.imageWidth.toString() + ":" + post?.imageHeight

                val frameLayout =
                    requireView().findViewById<FrameLayout>(R.id.frame_layout_tag_pet)
                (frameLayout.layoutParams as? ConstraintLayout.LayoutParams)?.dimensionRatio =
                    post?.imageWidth.toString() + ":" + post?.imageHeight

            }

            context?.let {
                ImageUtils.loadImgPostWithThumb(it, post?.image, requireView().findViewById(R.id.img_post), ImageSize.LARGE)
            }
        } else {
            // If upload new post
            if (origin == "PublishFragment" && !tagsInitialized) {
                // Tags that already exist for the new upload become the baseline; if there are
                // none, an empty list is set so the observer draws an empty overlay.
                val list = petTagsViewModel.petTags.value
                if (list != null) {
                    initializeOriginalList(list)
                } else {
                    petTagsViewModel.petTags.value = ArrayList()
                }
            }

            val image = petTagsViewModel.image.value
            if (image != null) {
                val img = requireView().findViewById<ImageView>(R.id.img_post)
                (img.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio =
                    image.width.toString() + ":" + image.height

                val frameLayout =
                    requireView().findViewById<FrameLayout>(R.id.frame_layout_tag_pet)
                (frameLayout.layoutParams as? ConstraintLayout.LayoutParams)?.dimensionRatio =
                    image.width.toString() + ":" + image.height

                Glide.with(this)
                    .load(image)
                    .into(requireView().findViewById<ImageView>(R.id.img_post))
            }
        }

        // A tap on the overlay opens the add-tag screen with the tapped x and y.
        addPetTagsListener = object : PetTagsUtil.Companion.AddPetTagsListener {
            override fun onClickToAdd(
                x: Float,
                y: Float
            ) {
                NavigatorUtils.navigateToAddPetTag(activity as? AppCompatActivity, x, y)
            }
        }
        // Removes every tag whose pet has the given username; assigning a new value makes
        // observe() redraw the overlay.
        deletePetTagsListener = object : PetTagsUtil.Companion.DeletePetTagsListener {
            override fun deletePetTag(username: String) {
                petTagsViewModel.petTags.value =
                    petTagsViewModel.petTags.value?.filter {
                        it.pet?.username != username
                    } as ArrayList<PetTag>
            }
        }
        // Moves change the tag object in place and set no new LiveData value, so the overlay is
        // not redrawn.
        movePetTagsListener = object : PetTagsUtil.Companion.MovePetTagListener {
            override fun movePetTag(x: Float, y: Float, petId: Int) {
                attemptSaveNewPetTagPosition(x, y, petId)
            }
        }

        requireView().findViewById<Button>(R.id.btn_cancel_edit_tag).setOnClickListener { doBack() }
        requireView().findViewById<Button>(R.id.btn_save_edit_tag).setOnClickListener { attemptSavePost() }
    }

    /**
     * The bottom bar is hidden again on every resume, for example after coming back from the
     * add-tag screen.
     */
    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.setShowNavBottom(false)
        (activity as? MainActivity)?.showBottomBar(false)
    }

    override fun getContentName(): String {
        return "edit_post_tags"
    }

    /**
     * Each time the list changes, the overlay is cleared and redrawn, using the post's image size
     * or, for a new upload, the ViewModel image's size. With no post and no image, the overlay
     * stays empty.
     */
    fun observe(){
        petTagsViewModel.petTags.observe(
            LifecycleOwner { viewLifecycleOwner.lifecycle },
            Observer { list ->
                requireView().findViewById<FrameLayout>(R.id.frame_layout_tag_pet)?.removeAllViews()
                val petTags = list ?: ArrayList()
                if (post != null) {
                    requireView().findViewById<FrameLayout>(R.id.frame_layout_tag_pet)
                        ?.removeAllViews()
                    PetTagsUtil.addPetTags(
                        post!!.imageHeight,
                        post!!.imageWidth,
                        petTags,
                        requireView().findViewById<FrameLayout>(R.id.frame_layout_tag_pet),
                        deletePetTagsListener, addPetTagsListener, movePetTagsListener, true
                    )
                } else {
                    // If upload new post
                    petTagsViewModel.image.value?.let {
                        requireView().findViewById<FrameLayout>(R.id.frame_layout_tag_pet)
                            ?.removeAllViews()
                        PetTagsUtil.addPetTags(
                            it.height,
                            it.width,
                            petTags, requireView().findViewById<FrameLayout>(R.id.frame_layout_tag_pet),
                            deletePetTagsListener, addPetTagsListener, movePetTagsListener, true
                        )
                    }
                }
            })
    }

    /**
     * Copies each field into a new PetTag so that later in-place moves of the working tags do not
     * change the baseline used by itemHasChanges and exit().
     */
    private fun initializeOriginalList(petTags: ArrayList<PetTag>){
        if(!tagsInitialized) {
            petTagsViewModel.originalPetTags.value = ArrayList()
            for (item in petTags) {
                val pTag = PetTag(item.id)
                pTag.height = item.height
                pTag.width = item.width
                pTag.petId = item.petId
                pTag.postId = item.postId
                pTag.taggerPetId = item.taggerPetId
                pTag.x = item.x
                pTag.y = item.y
                pTag.pet = item.pet
                petTagsViewModel.originalPetTags.value?.add(pTag)
            }
            tagsInitialized = true
        }
    }

    /**
     * If there are changes, the exit dialog is shown and exit() runs only from its callback;
     * otherwise the fragment leaves at once.
     */
    override fun doBack() {
        if (this.hasUnsavedChanges()) {
            showExitDialog(message = R.string.message_exit_edit_post) {
                exit()
            }
            return
        } else {
            exit()
        }
    }

    /**
     * Without a save, both the post and petTags are set back to the snapshot; postValue sets the
     * value asynchronously on the main thread. The ViewModel is cleared unless the publish screen
     * opened this one, so that screen keeps its tags.
     */
    internal fun exit(){
        activity?.hideKeyboard()

        if (!saved){
            post?.petPhotoTags = petTagsViewModel.originalPetTags.value
            petTagsViewModel.petTags.postValue(petTagsViewModel.originalPetTags.value)
        } else {
            post?.petPhotoTags = petTagsViewModel.petTags.value
        }
        if(origin != "PublishFragment"){
            petTagsViewModel.clear()
        }

        super.doBack()
    }

    /**
     * The result depends only on comparing the snapshot with the current working list.
     */
    private fun hasUnsavedChanges(): Boolean {
        var changed = itemHasChanges(petTagsViewModel.originalPetTags.value, petTagsViewModel.petTags.value)

        return changed
    }

    /**
     * Example: the original has two tags and the edited list has two, one moved from x 0.2 to 0.5.
     * Its find returns null, so the result is true. If the original is empty or null, any
     * non-empty edited list counts as a change. When both are empty or null, the result is false.
     * Tags are matched on x, y, petId, height and width, and ids are ignored.
     */
    private fun itemHasChanges(petTagsOriginal: ArrayList<PetTag>?, petTagsEdited: ArrayList<PetTag>?): Boolean {
        var changed = false
        when{
            petTagsOriginal != null && !petTagsOriginal.isEmpty() -> {
                if(petTagsEdited == null || petTagsEdited.isEmpty()){
                    changed = true
                } else if(petTagsOriginal.size != petTagsEdited.size) {
                    changed = true
                } else{
                    for(original in petTagsOriginal){
                        if(petTagsEdited.find { it.x == original.x && it.y == original.y && it.petId == original.petId && it.height == original.height && it.width == original.width} == null){
                            changed = true
                        }
                    }
                }
            }
            petTagsEdited != null && !petTagsEdited.isEmpty() -> {
                changed = true
            }
        }

        return changed
    }

    /**
     * Only the first tag with this petId is updated. Its id is set to 0, and a missing pet leaves
     * the list unchanged.
     */
    private fun attemptSaveNewPetTagPosition(x: Float, y: Float, petId: Int){
        val petTags = petTagsViewModel.petTags.value ?: ArrayList()
        val petTag = petTags.firstOrNull {
            it.petId == petId
        }
        if(petTag != null){
            petTag.petId = petId
            petTag.x = x
            petTag.y = y
            petTag.id = 0
        }
    }

    /**
     * For an existing post, every tag is stamped with the post id and poster pet id before the
     * update request. On success, the tags are written to the post and saved is set before exit().
     * A response that is not successful only hides the progress, and an error shows a dialog.
     */
    private fun attemptSavePost(){
        showProgress(true)
        var listTags = petTagsViewModel.petTags.value ?: ArrayList()
        context?.let { context ->
            if(post!=null){
                // This is save for update pet photo
                for(item in listTags){
                    item.postId = post!!.id
                    item.taggerPetId = post!!.posterPetId
                }
                MyPostsRepository.updatePostTags(context, post!!.posterPetId, post!!.id, listTags, { response ->
                    if (response.isSuccessful) {
                        post?.petPhotoTags = listTags

                        saved = true
                        exit()
                    } else {
                        showProgress(false)
                    }
                }) { error ->
                    (error.message ?: getString(R.string.error_unexpected)).let { message ->
                        val errorTitle = getString(R.string.validation_error)
                        showErrorDialog(errorTitle, message)
                        showProgress(false)
                    }
                }
            } else {
                // This for upload new photo
                showProgress(false)
                // For a new upload there is no network call; saved is set only when the publish
                // screen opened this one, so exit() keeps the edited tags for it.
                if(origin == "PublishFragment"){
                    saved = true
                }
                exit()
            }

        }
    }

    /**
     * Argument keys read in onCreate.
     */
    companion object {
        const val ARG_POST = "post"
        const val ARG_ORIGIN = "origin"
    }
}
