/*
 * Shows a pull-to-refresh list of pets tied to the user's Facebook friends, and sends the user's
 * Facebook friend list to ContactUtils.synchronize. The view model supplies a paged pet LiveData
 * and a network-state LiveData; once the view exists the fragment observes both, swapping the list
 * for an empty-state label and toggling the progress indicator. Facebook lookups go through one
 * CallbackManager that depends on onActivityResult forwarding. After a successful sync, the view
 * model's data source is invalidated, which reloads the list.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.CallbackManager
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.ContactUtils
import com.dradavia.zoopix.android.util.FacebookUtils
import com.dradavia.zoopix.android.view.adapter.PetListAdapter
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.FindFriendsFacebookViewModel
import timber.log.Timber

class SettingsFollowFacebookFriendsFragment : ZoopixFragment() {

    private lateinit var viewModel: FindFriendsFacebookViewModel

    override fun getContentName() = "follow_facebook_friends"

    /**
     * One manager per fragment instance; the same object is given to FacebookUtils.findFriends and
     * fed by onActivityResult, so Facebook results reach the callbacks.
     */
    private val callbackManager = CallbackManager.Factory.create()

    private lateinit var viewAdapter: PetListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(FindFriendsFacebookViewModel::class.java)

        // Built in onCreate rather than with the view, so the same adapter is reattached whenever
        // the view is recreated; its retry button delegates to viewModel.retry().
        viewAdapter = PetListAdapter(
            PetListAdapter.PetListStyle.PetListStyleVertical,
            errorListener = errorListener,
            retry = {
                viewModel.retry()
            }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pet_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<View>(R.id.toolbar_setting_follow_facebook_friends) as? Toolbar)
        (requireView().findViewById<View>(R.id.toolbar_setting_follow_facebook_friends) as? Toolbar)?.let { toolbar ->
            toolbar.title = ""
        }
        val txtTitle = requireView().findViewById<TextView>(R.id.txt_setting_title)
        txtTitle.text = getString(R.string.settings_list_friends_follow_facebook_friends)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A sync starts each time the view is created, not only when the sync label is tapped.
        syncFacebookFriends()
        val sync = requireView().findViewById<TextView>(R.id.txt_sync_contacts)
        sync.setOnClickListener {
            syncFacebookFriends()
        }
        // Refreshing only invalidates the data source; the spinner is turned off when the pets
        // LiveData emits again.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container_facebook_friends).setOnRefreshListener {
            viewModel.invalidateDataSource()
        }

        // Must run after the view exists because both observers are bound to viewLifecycleOwner.
        observe()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated follows onViewCreated, so requireView() already returns the inflated
        // layout here.
        viewManager = LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(R.id.list_facebook_friends).apply {
            layoutManager = viewManager
            adapter = viewAdapter
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Passed to the callback manager before super so Facebook's pending request receives its
        // result.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }


    fun observe() {
        // If the view model returns null, no pet observer is registered. This anonymous owner
        // reports the view's lifecycle, so updates stop when the view is destroyed.
        viewModel.getPetsLiveData()?.observe(object : LifecycleOwner {
            override fun getLifecycle(): Lifecycle {
                return viewLifecycleOwner.lifecycle
            }
        }, Observer {
            it?.let { pagedPets ->
                val swipeRefreshLayout =
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container_facebook_friends)
                swipeRefreshLayout.isRefreshing = false
                // An empty page, size 0, clears the adapter with null and shows the "no friends"
                // label instead.
                if (pagedPets.size > 0) {
                    viewAdapter.submitList(pagedPets)
                    requireView().findViewById<TextView>(R.id.noFriendsTextView).gone()
                } else {
                    viewAdapter.submitList(null)
                    requireView().findViewById<TextView>(R.id.noFriendsTextView).visible()
                }
            }
        })

        viewModel.getNetworkStateLiveData()?.observe(viewLifecycleOwner, Observer {
            viewAdapter.setNetworkState(it)
            // Every state except LOADING, errors included, hides the progress indicator.
            when (it) {
                NetworkState.LOADING -> {
                    showProgress(true)
                }
                else -> {
                    // Hide general loading
                    showProgress(false)
                }
            }
        })
    }

    private fun syncFacebookFriends() {
        // With no attached activity, nothing is requested.
        activity?.let { activity ->
            FacebookUtils.findFriends(activity, callbackManager, { result ->
                if (!result.data.isEmpty()) {
                    // The treeCount guards skip building log strings when no Timber tree is
                    // planted.
                    if (Timber.treeCount() > 0)
                        Timber.d(
                            "facebookFriends => facebookId ${result.data[0].facebookId} name ${result.data[0].name} source ${result.data[0].source}"
                        )
                    if (Timber.treeCount() > 0)
                        Timber.d("facebookFriends Find success, now trying to sync this.context $activity")
                    if (Timber.treeCount() > 0)
                        Timber.d("facebookFriends mContext")
                    (context as Context).let {
                        // The found friends are handed to the sync; success invalidates the data
                        // source so the list reloads, failure is only logged.
                        ContactUtils.synchronize(context as Context, result.data, {
                            if (Timber.treeCount() > 0)
                                Timber.d("facebookFriends SUCCESSSSSSSS")
                            viewModel.invalidateDataSource()
                        }, {
                            if (Timber.treeCount() > 0)
                                Timber.d("facebookFriends ERRRORRRRR")
                            // Unlike the debug lines, this error log is not guarded by treeCount.
                            Timber.e(it)
                        })
                    }
                }
            }, { error ->
                if (Timber.treeCount() > 0)
                    // A lookup failure is only logged; the user sees no message.
                    Timber.e(error, "Find friends error ${error?.message}")
            })
        }
    }
}
