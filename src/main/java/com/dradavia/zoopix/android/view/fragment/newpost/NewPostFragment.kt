package com.dradavia.zoopix.android.view.fragment.newpost

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.MyViewPager
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.activity.OnSelectedDelegate
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.MediaViewModel
import com.dradavia.zoopix.android.view.viewmodel.NewPostViewModel
import com.dradavia.zoopix.android.view.viewmodel.PetTagsViewModel
import com.google.android.material.tabs.TabLayout
import com.wonderkiln.camerakit.CameraKitError
import com.wonderkiln.camerakit.CameraKitEvent
import com.wonderkiln.camerakit.CameraKitEventListener
import com.wonderkiln.camerakit.CameraKitImage
import com.wonderkiln.camerakit.CameraKitVideo
import com.wonderkiln.camerakit.CameraView
import timber.log.Timber

/**
 * Page order of the new post pager.
 */
private const val GALLERY_PAGE = 0
private const val PHOTO_PAGE = 1
private const val VIDEO_PAGE = 2

/**
 * Root of the new post tab (new_post_dest). A pager holds the gallery, photo and video pages; the
 * camera preview behind the camera pages belongs to this fragment, and what it captures goes on
 * through the same view models as a gallery pick: a photo to filters, a video to video review.
 */
class NewPostFragment : ZoopixFragment(), OnSelectedDelegate, CameraKitEventListener {

    private lateinit var viewModel: NewPostViewModel
    private lateinit var mediaViewModel: MediaViewModel
    private lateinit var petTagsViewModel: PetTagsViewModel

    private var galleryFragment: GalleryFragment? = null

    override fun getContentName() = "new post"

    override fun getShouldTrackContentViewOnResume() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.also {
            viewModel = ViewModelProviders.of(it).get(NewPostViewModel::class.java)
            mediaViewModel = ViewModelProviders.of(it).get(MediaViewModel::class.java)
            petTagsViewModel = ViewModelProviders.of(it).get(PetTagsViewModel::class.java)
        }
        // The keys are the ones NavigatorUtils.navigateToNewPost writes.
        arguments?.let {
            viewModel.fromPetshow.value = it.getBoolean("fromPetshow", false)
            viewModel.hashTag.value = it.getString("hashtag")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_new_post, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewPager = view.findViewById<MyViewPager>(R.id.viewpager_new_post)
        viewPager.adapter = NewPostPagerAdapter()
        view.findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(viewPager)
        view.findViewById<CameraView>(R.id.camera_kit_view).addCameraKitListener(this)

        viewPager.currentItem = viewModel.selectedTab
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                viewModel.selectedTab = position
                showPage(position)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        showPage(viewModel.selectedTab)
    }

    override fun onPause() {
        super.onPause()
        view?.findViewById<CameraView>(R.id.camera_kit_view)?.stop()
    }

    /**
     * Leaving the new post tab pops this fragment: the bottom bar that the tab hid comes back.
     */
    override fun onDestroy() {
        super.onDestroy()
        (activity as? MainActivity)?.showBottomBar(true)
    }

    /**
     * The camera runs only while a camera page shows; the gallery is told when it is shown or left.
     */
    private fun showPage(position: Int) {
        val camera = view?.findViewById<CameraView>(R.id.camera_kit_view) ?: return
        if (position == GALLERY_PAGE) {
            camera.stop()
            camera.invisible()
            galleryFragment?.onSelected()
        } else {
            galleryFragment?.onUnselected()
            camera.visible()
            camera.start()
        }
    }

    override fun onSelected() {
        if (viewModel.selectedTab == GALLERY_PAGE) galleryFragment?.onSelected()
    }

    /**
     * A running video crop of the gallery is stopped before leaving.
     */
    override fun doBack() {
        galleryFragment?.stopVideoCrop()
        super.doBack()
    }

    /**
     * MainActivity hands a picker's answer to this fragment only; the gallery page asked for it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        galleryFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onEvent(event: CameraKitEvent) {
    }

    override fun onError(error: CameraKitError) {
        Timber.e("camera error: $error")
    }

    override fun onImage(image: CameraKitImage) {
        val ctx = context ?: return
        val bitmap = image.bitmap ?: return
        // As with a gallery pick, a capture that arrives after leaving new post is dropped.
        if (NavigatorUtils.getCurrentController()?.currentDestination?.id != R.id.new_post_dest) return
        mediaViewModel.clear()
        petTagsViewModel.clear()
        mediaViewModel.bitmap = bitmap
        ImageUtils.createBitmapPreview(ctx, bitmap) { thumbnail ->
            if (NavigatorUtils.getCurrentController()?.currentDestination?.id == R.id.new_post_dest) {
                mediaViewModel.bitmapThumbnail.postValue(thumbnail)
                NavigatorUtils.navigateToFilters(activity as? AppCompatActivity?)
            }
        }
    }

    override fun onVideo(video: CameraKitVideo) {
        val file = video.videoFile ?: return
        if (NavigatorUtils.getCurrentController()?.currentDestination?.id != R.id.new_post_dest) return
        mediaViewModel.clear()
        petTagsViewModel.clear()
        mediaViewModel.originalVideoFileUri = Uri.fromFile(file)
        mediaViewModel.videoFileUri = Uri.fromFile(file)
        NavigatorUtils.navigateToVideoReview(activity as? AppCompatActivity?)
    }

    inner class NewPostPagerAdapter : FragmentStatePagerAdapter(childFragmentManager) {

        override fun getCount() = 3

        override fun getItem(position: Int): Fragment = when (position) {
            PHOTO_PAGE -> CameraPhotoFragment.newInstance()
            VIDEO_PAGE -> CameraVideoFragment.newInstance()
            else -> GalleryFragment.newInstance()
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            if (fragment is GalleryFragment) galleryFragment = fragment
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence = when (position) {
            PHOTO_PAGE -> "Photo"
            VIDEO_PAGE -> "Video"
            else -> "Gallery"
        }
    }
}
