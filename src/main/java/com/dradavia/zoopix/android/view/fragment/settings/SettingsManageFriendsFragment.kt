/*
 * Shows the current pet's friends as a paged vertical list, with pull-to-refresh and an
 * empty-state button that jumps to Explore. onCreate builds a fragment-scoped
 * ManageFriendsViewModel, an activity-scoped MainViewModel and the adapter. onViewCreated wires
 * the toolbar, the refresh control and the button, then starts the observers. onActivityCreated
 * attaches the layout manager and adapter, so it relies on the adapter already having been built
 * in onCreate. Paged data and network state flow from the view model into the adapter.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.adapter.PetListAdapter
import com.dradavia.zoopix.android.view.adapter.PetListAdapter.PetListStyle
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel
import com.dradavia.zoopix.android.view.viewmodel.ManageFriendsViewModel
import kotlinx.android.synthetic.main.fragment_settings_manage_friends.view.*

class SettingsManageFriendsFragment : ZoopixFragment() {

    companion object {

        fun newInstance(): SettingsManageFriendsFragment {
            return SettingsManageFriendsFragment()
        }
    }

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: PetListAdapter
    private lateinit var viewModel: ManageFriendsViewModel
    // This is only assigned when an activity is attached during onCreate. It is read in the button
    // handler.
    private lateinit var mainViewModel: MainViewModel

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_manage_friends, container, false)
    }

    // This sets viewAdapter on the list, so it depends on onCreate having initialised it first.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewManager = LinearLayoutManager(context)
        requireView().list_pets.layoutManager = viewManager
        requireView().list_pets.adapter = viewAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This view model is scoped to this fragment and is kept across configuration changes.
        viewModel = ViewModelProviders.of(this).get(ManageFriendsViewModel::class.java)
        activity?.let {
            // This instance is scoped to the activity, so others that get MainViewModel from the
            // same activity receive the same object.
            mainViewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
        }
        // When the adapter asks for a retry, the request is forwarded to the view model.
        viewAdapter = PetListAdapter(PetListStyle.PetListStyleVertical, errorListener = errorListener, retry = { viewModel.retry() })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).setSupportActionBar(requireView().toolbar_setting_manage_friends as? Toolbar)
        (requireView().toolbar_setting_manage_friends as? Toolbar)?.title = ""
        requireView().txt_setting_title.text = getString(R.string.settings_list_friends_manage_friends)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A pull invalidates the data source, and the spinner is cleared in observe once the next
        // list arrives.
        requireView().swipe_container.setOnRefreshListener {
            viewModel.invalidateDataSource()
        }
        // While the list has no items, the friends_empty view is shown instead.
        requireView().list_pets.setEmptyView(requireView().friends_empty)

        requireView().btn_find_animals.setOnClickListener {
            activity?.let {
                // The inclusive flag true also pops main_settings_dest itself, not only the
                // screens above it.
                NavigatorUtils.currentController?.popBackStack(R.id.main_settings_dest, true)
                (it as? MainActivity)?.showBottomBar(true)
                // postValue delivers the value asynchronously to whatever observes openExplore.
                mainViewModel.openExplore.postValue(true)
            }
        }

        observe()
    }

    override fun getContentName() = "manage_friends"

    // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed.
    fun observe() {

        // Bound to viewLifecycleOwner, like the network-state observer below.
        viewModel.petsLiveData.observe(viewLifecycleOwner, Observer<PagedList<Pet>> { pets ->
            requireView().swipe_container.isRefreshing = false
            // Any emission stops the refresh spinner, even a null list. Only a non-null list is
            // submitted to the adapter.
            pets?.let {
                viewAdapter.submitList(pets)
            }
        })
        // If networkStateLiveData is null, no observer is registered and the adapter never
        // receives a network state.
        viewModel.networkStateLiveData?.observe(viewLifecycleOwner, Observer {
            viewAdapter.setNetworkState(it)
        })
    }
}
