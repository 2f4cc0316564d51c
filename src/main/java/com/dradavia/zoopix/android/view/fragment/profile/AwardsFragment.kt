/*
 * Shows the awards of the profile held in the activity-wide ProfileViewModel. The list is drawn
 * with AwardListAdapter, and an empty-state panel replaces it when there are no awards. Each
 * non-null profile emission clears this fragment's observers, asks AwardsViewModel to load that
 * profile id's awards and then subscribes again through observe(). All subscriptions use
 * viewLifecycleOwner. onCreate must run first, because onCreateView reads profileViewModel and the
 * adapter that onViewCreated attaches. The award count is also pushed to the parent
 * ProfileFragment.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.view.adapter.AwardListAdapter
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.AwardsViewModel
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel

open class AwardsFragment : ZoopixFragment() {
    private lateinit var viewModel: AwardsViewModel
    /**
     * Scoped to the activity, so it is shared with other fragments of that activity. It is
     * assigned only if an activity is present in onCreate, yet onCreateView reads it without a
     * check.
     */
    protected lateinit var profileViewModel: ProfileViewModel

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: AwardListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(AwardsViewModel::class.java)

        activity?.let {
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
        }


        // Created once per fragment rather than per view, so the same adapter is attached again
        // whenever the view is recreated. Its callback asks the view model to retry loading.
        viewAdapter = AwardListAdapter {
            viewModel.retry()
        }
    }

    override fun getContentName() = "awards"

    override fun getShouldTrackContentViewOnResume() = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        profileViewModel.profile.observe(viewLifecycleOwner, Observer { profile: Profile? ->
            profile?.let {
                // Old observers are dropped before observe() runs again. This keeps repeated
                // profile emissions from stacking duplicate observers on the same LiveData.
                viewModel.networkStateLiveData?.removeObservers(viewLifecycleOwner)
                viewModel.awardsLiveData.removeObservers(viewLifecycleOwner)
                viewModel.countLiveData.removeObservers(viewLifecycleOwner)
                viewModel.loadAwards(it.id)
                observe()
            }
        })
        return inflater.inflate(R.layout.fragment_awards, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewManager = LinearLayoutManager(context)

        context?.let {
            requireView().findViewById<ImageView>(R.id.img_empty_awards).setImageDrawable(
                AppCompatResources.getDrawable(it, R.drawable.empty_feed_image)
            )
        }

        requireView().findViewById<RecyclerView>(R.id.list_awards).apply {
            layoutManager = viewManager
            adapter = viewAdapter
        }
    }

    private fun observe() {
        // Observers are bound to the lifecycle of the fragment's view.
        viewModel.networkStateLiveData?.observe(viewLifecycleOwner, Observer {
            viewAdapter.setNetworkState(it)
        })

        viewModel.awardsLiveData.observe(viewLifecycleOwner, Observer { awards ->
            awards?.let {
                // A non-empty list shows the RecyclerView and hides the empty panel. An empty list
                // hides both the list and the count badge and shows the panel. The panel's message
                // depends on whether this instance is an OtherAwardsFragment.
                if (!awards.isEmpty()) {
                    viewAdapter.submitList(awards)
                    requireView().findViewById<RecyclerView>(R.id.list_awards).visible()
                    requireView().findViewById<LinearLayout>(R.id.awards_empty_list).gone()

                } else {
                    requireView().findViewById<RecyclerView>(R.id.list_awards).gone()
                    if (this is OtherAwardsFragment) {
                        requireView().findViewById<TextView>(R.id.txt_empty_awards).text =
                            getString(R.string.empty_awards_other_pet)
                    } else  {
                        requireView().findViewById<TextView>(R.id.txt_empty_awards).text =
                            getString(R.string.empty_awards)
                    }
                    requireView().findViewById<LinearLayout>(R.id.awards_empty_list).visible()

                    requireView().findViewById<TextView>(R.id.txt_award_count).gone()
                }
            }
        })

        viewModel.countLiveData.observe(viewLifecycleOwner, Observer { count: Int? ->
            count?.let {
                // The badge is shown only for positive counts. A count of 0 leaves it as the
                // awards observer set it, and the parent is still told 0.
                if (count > 0) {
                    requireView().findViewById<TextView>(R.id.txt_award_count).visible()
                    requireView().findViewById<TextView>(R.id.txt_award_count).text = count.toString()
                }

                // Any other parent, or no parent, throws here on every count emission.
                val parentFragment = (parentFragment as? ProfileFragment) ?: throw Exception("Parent fragment must be ProfileFragment")
                parentFragment.refreshAwardsCounter(count)
            }
        })
    }

    companion object {
        /**
         * Static method that will create new instance of this fragment.
         *
         * @return New instance of this fragment
         */
        @JvmStatic
        fun newInstance(): AwardsFragment {
            // Takes no arguments, so the profile always comes from the shared ProfileViewModel.
            return AwardsFragment()
        }
    }
}
