/*
 * Shows pet search results, or recent pet history when there is no query, inside a search screen
 * driven by SearchTextFragment.SearchListener callbacks. An activity-scoped SearchPetsViewModel
 * supplies petsLiveData and networkStateLiveData. observe() pushes each list into PetListAdapter
 * and switches between the empty text, the refresh layout and the progress container. Query
 * submits, history clearing, swipe refresh, resume and blocking an owner all go back through the
 * view model. A popup on each pet sends moderation actions to ModerationUtils.
 */
package com.dradavia.zoopix.android.view.fragment.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.util.ModerationUtils
import com.dradavia.zoopix.android.view.EmptyRecyclerView
import com.dradavia.zoopix.android.view.adapter.PetListAdapter
import com.dradavia.zoopix.android.view.adapter.interfaces.PetOptionsListener
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.SearchPetsViewModel

class SearchPetsFragment: ZoopixFragment(),
    SearchTextFragment.SearchListener,
    PetOptionsListener {
    override fun getContentName(): String = "search_by_animals"

    private lateinit var viewAdapter: PetListAdapter
    /**
     * Stays null if the fragment has no activity in onCreate; every use goes through ?. so those
     * calls are then skipped.
     */
    var viewModel: SearchPetsViewModel? = null

    companion object {
        @JvmStatic
        fun newInstance() = SearchPetsFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Scoped to the activity, so other fragments of the same activity that request
            // SearchPetsViewModel get this same instance.
            viewModel = ViewModelProviders.of(it).get(SearchPetsViewModel::class.java)
        }
        viewAdapter =
            PetListAdapter(
                PetListAdapter.PetListStyle.PetListStyleVertical,
                this,
                errorListener,
                { viewModel?.retry()}
            ).apply {
                setFromSearch(true)
            }
        // History loads at creation, so the first list is recent activity, which matches the
        // no_recent_activity empty text set in onViewCreated.
        viewModel?.loadPetsHistory()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_pets, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val viewManager = LinearLayoutManager(context)

        // The adapter already exists here because it is built in onCreate.
        requireView().findViewById<EmptyRecyclerView>(R.id.list_search_pets).apply {
            layoutManager = viewManager
            adapter = viewAdapter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search_pets).setOnRefreshListener { viewModel?.invalidateDataSource() }

        requireView().findViewById<EmptyRecyclerView>(R.id.list_search_pets).setEmptyView(requireView().findViewById(R.id.empty_view_search_pets))

        requireView().findViewById<EmptyRecyclerView>(R.id.list_search_pets)?.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only the start of a drag clears focus from the search field; settling and idle
                // states do nothing, and so does a parent that is not a SearchTextFragment.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    (parentFragment as? SearchTextFragment)?.unFocusSearch()
                }
            }
        })

        requireView().findViewById<TextView>(R.id.empty_view_search_pets).apply {
            text = getString(R.string.no_recent_activity)
        }

        observe()
    }

    /**
     * Registers observers, tied to the view lifecycle, on the LiveData objects the view model
     * exposes at the time of the call; query submits and history clearing call it again after
     * loading.
     */
    private fun observe() {
        viewModel?.petsLiveData?.observe(viewLifecycleOwner, Observer {
            // The list is cleared first and the new one is submitted at the end, so old items are
            // dropped before the new list arrives.
            viewAdapter.submitList(null)
            // Any emission ends the pull-to-refresh spinner and hides the progress that
            // onShowProgress showed.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search_pets).isRefreshing = false
            // Hide progress
            requireView().findViewById<RelativeLayout>(R.id.searching_container)?.gone()

            // A null list and an empty list both show the empty text and hide the list. For
            // example, zero pets after the query "cat" shows no_results_found.
            it?.let {
                if (it.isNotEmpty()) {
                    requireView().findViewById<TextView>(R.id.empty_view_search_pets).gone()
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search_pets)?.visible()
                } else {
                    requireView().findViewById<TextView>(R.id.empty_view_search_pets).visible()
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search_pets).gone()
                }
            } ?: run {
                requireView().findViewById<TextView>(R.id.empty_view_search_pets).visible()
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search_pets).gone()
            }
            // A null list is submitted too, which leaves the adapter empty.
            viewAdapter.submitList(it)
        })
        viewModel?.networkStateLiveData?.observe(viewLifecycleOwner, Observer {
            viewAdapter.setNetworkState(it)
        })
    }

    override fun onResume() {
        super.onResume()
        // Every return to the foreground reloads the current data source.
        viewModel?.invalidateDataSource()
    }

    override fun onQueryTextSubmit(query: String?) {
        // A null or "" query falls back to history with the no_recent_activity text, while "cat"
        // sets no_results_found and calls loadPets("cat"). The empty text is set before loading so
        // it is already correct if nothing comes back.
        query?.takeIf {
            it.isNotEmpty()
        }?.also {
            requireView().findViewById<TextView>(R.id.empty_view_search_pets)?.apply {
                text = getString(R.string.no_results_found)
            }
            viewModel?.loadPets(it)
        } ?: run {
            requireView().findViewById<TextView>(R.id.empty_view_search_pets)?.apply {
                text = getString(R.string.no_recent_activity)
            }
            viewModel?.loadPetsHistory()
        }
        observe()
    }

    override fun onShowProgress(query: String?) {
        requireView().findViewById<TextView>(R.id.searching_text)?.also {
            // A query such as "cat" is formatted into searching_text, while a null or empty query
            // uses the plain searching string.
            it.text = if (query.isNullOrEmpty()) context?.getString(R.string.searching) else context?.getString(R.string.searching_text, query)
        }
        // Hides the empty text while the search runs; the next list emission in observe() shows it
        // again if the list is empty.
        requireView().findViewById<TextView>(R.id.empty_view_search_pets)?.gone()
        requireView().findViewById<RelativeLayout>(R.id.searching_container)?.visible()
    }

    override fun onClearHistory() {
        viewModel?.clearPetsHistory()
        observe()
    }

    override fun onPetOptionsMenuClick(view: View, pet: Pet) {
        // No popup is shown without a context.
        context?.let { context ->
            val popup = PopupMenu(context, view)

            // Inflating the Popup using xml file
            popup.menuInflater.inflate(R.menu.others_pet_options, popup.menu)

            // Each branch's Boolean becomes the listener's result, and unknown items return true.
            popup.setOnMenuItemClickListener { item ->
                when (item?.itemId) {
                    R.id.profile_option_report_user ->
                        ModerationUtils.reportUser(
                            pet.ownerId,
                            pet.id,
                            fragmentManager
                        )
                    // After blocking, the callback invalidates the data source so the list
                    // reloads.
                    R.id.profile_option_block_user -> ModerationUtils.blockUser(pet.ownerId, context, {viewModel?.invalidateDataSource()})
                    R.id.profile_option_help -> showHelp()
                    R.id.profile_option_report_a_problem -> ModerationUtils.reportProblem(activity)
                    else -> true
                }
            }
            popup.show()
        }
    }
}
