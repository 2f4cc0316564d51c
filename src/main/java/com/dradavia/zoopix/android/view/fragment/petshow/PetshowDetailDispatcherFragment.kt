/*
 * Resolves a pet show deep link by loading the hash argument through a fragment-scoped
 * PostDetailViewModel while an empty progress layout is shown. When the post arrives, it opens the
 * live detail screen if the show is running now, and the history detail otherwise. A not-found
 * signal opens a not-found screen instead. Once either observer has fired, deepLinksHandled makes
 * a recreated view pop back to feed_dest rather than observe again.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.viewmodel.PostDetailViewModel

import java.util.Date

class PetshowDetailDispatcherFragment : Fragment() {

    private lateinit var postDetailViewModel: PostDetailViewModel
    private var deepLinkHash: String? = null
    /**
     * Lives on the fragment, not on the view, so it survives when the view is destroyed and
     * rebuilt, for example on returning from the screen this fragment opened.
     */
    private var deepLinksHandled: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postDetailViewModel = ViewModelProviders.of(this).get(PostDetailViewModel::class.java)
        deepLinkHash = arguments?.getString("hash")
        // Without a hash, nothing is loaded here.
        deepLinkHash?.let { postDetailViewModel.loadPetShowPost(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (!deepLinksHandled) {
            postDetailViewModel.postLiveData.observe(viewLifecycleOwner, postObserver)
            postDetailViewModel.postNotFound.observe(viewLifecycleOwner, notFoundObserver)
        } else {
            // false keeps feed_dest itself on the stack and removes only the destinations above
            // it.
            NavigatorUtils.getCurrentController()?.popBackStack(R.id.feed_dest, false)
        }
        return inflater.inflate(R.layout.empty_fragment_with_progress, container, false)
    }

    private val postObserver = object : Observer<Post> {
        override fun onChanged(post: Post?) {
            // Set even for a null post, which navigates nowhere.
            deepLinksHandled = true
            post?.let {
                val now = Date()
                // Both bounds are exclusive: for a show running from 10:00 to 12:00, a now of
                // exactly 12:00 goes to the history screen.
                if (now.after(post.petShowStartAt) && now.before(post.petShowEndAt))
                    NavigatorUtils.navigateToPetShowPostDetail(
                        context as AppCompatActivity,
                        it,
                        true
                    )
                else {
                    NavigatorUtils.navigateToPetShowHistoryPostDetail(
                        context as AppCompatActivity,
                        it,
                        true
                    )
                }
            }
        }
    }

    private val notFoundObserver = object : Observer<Boolean> {
        override fun onChanged(notFound: Boolean?) {
            deepLinksHandled = true
            notFound?.let {
                // Only true navigates; false or null just marks the link as handled. The context
                // cast needs the host to be an AppCompatActivity.
                if (it) NavigatorUtils.navigateToNotFound(context as AppCompatActivity, R.string.title_details, R.string.pet_show_post_not_found, true)
            }
        }
    }
}
