/*
 * Shows the user's synced phone contacts in a paged list and handles the loading, empty and
 * permission-denied states around it. syncContacts asks ContactUtils to sync through the activity.
 * On success it invalidates the view model's data source so the paged LiveData reloads. On denial
 * it calls handlePermissionsDenied, which swaps in a zero-state view whose button either asks
 * again or sends the user to the app's system settings. The observers registered in observe drive
 * the refresh spinner, the list contents and the empty message. openedSettings is set before
 * leaving for system settings and read in onResume to retry the sync on return.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.isVisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Contact
import com.dradavia.zoopix.android.util.ContactUtils
import com.dradavia.zoopix.android.view.adapter.ContactListAdapter
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.InviteContactsViewModel

class SettingsInviteContactsFragment : ZoopixFragment() {
    lateinit var viewModel: InviteContactsViewModel

    /**
     * Set only by the settings dialog's positive button; onResume clears it and re-syncs, so
     * returning from any other screen does not trigger a sync.
     */
    var openedSettings = false

    private lateinit var viewAdapter: ContactListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the paged data survives view recreation while the fragment
        // lives.
        viewModel = ViewModelProviders.of(this).get(InviteContactsViewModel::class.java)
        // Created once here rather than per view, then attached to the RecyclerView in
        // onActivityCreated.
        viewAdapter = ContactListAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pet_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).setSupportActionBar(
            requireView().findViewById<View>(R.id.toolbar_setting_follow_facebook_friends) as? Toolbar
        )
        (requireView().findViewById<View>(R.id.toolbar_setting_follow_facebook_friends) as? Toolbar)?.title =
            ""


        requireView().findViewById<TextView>(R.id.txt_setting_title).setText(getString(R.string.settings_list_friends_invite_contacts))

        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //load/sync contacts
        syncContacts()

        //set listener on sync contacts button
        requireView().findViewById<TextView>(R.id.txt_sync_contacts).setOnClickListener {
            syncContacts()
        }

        //set listener on swipe to refresh
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container_facebook_friends)
            .setOnRefreshListener {
                // Swipe-to-refresh only reloads the existing data source; it does not re-read
                // contacts from the device the way syncContacts does.
                viewModel.invalidateDataSource()
            }

        //observe livedata
        observe()

    }

    override fun onResume() {
        super.onResume()
        // The flag is reset before syncing so that a denial inside this sync, followed by another
        // trip to settings, can set it again cleanly.
        if(openedSettings) {
            openedSettings = false
            requireView().findViewById<LinearLayout>(R.id.permissions_denied_view)?.gone()
            syncContacts()
        }
    }

    private fun syncContacts() {
        // Progress is turned off later either by the network-state observer or by
        // handlePermissionsDenied.
        showProgress(true)
        ContactUtils.syncContacts(activity, {
            viewModel.invalidateDataSource()
        },{
            // handle permissions denied
            handlePermissionsDenied()
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so requireView is already valid and the list can take its
        // layout manager and the adapter built in onCreate.
        viewManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.list_facebook_friends).let { listView ->
            listView.layoutManager = viewManager
            listView.adapter = viewAdapter
        }
    }

    /**
     * Must run after the view exists because both observers are tied to the view lifecycle and
     * touch views through requireView.
     */
    fun observe() {
        // the owner resolves the current view lifecycle on each access
        viewModel.petsLiveData?.observe(LifecycleOwner { viewLifecycleOwner.lifecycle }, Observer<PagedList<Contact>> { list ->
            // deactivate refresh layout
            if (list != null) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container_facebook_friends).isRefreshing =
                    false
                // A non-empty page shows the list container and hides both the empty message and
                // the permission-denied view.
                if (list.size > 0) {
                    // display swipe container (and list)
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container_facebook_friends)
                        ?.visible()
                    viewAdapter.submitList(list)
                    requireView().findViewById<TextView>(R.id.noFriendsTextView).gone()
                    requireView().findViewById<LinearLayout>(R.id.permissions_denied_view).gone()
                } else {
                    // Clears the list; the empty message appears only if the permission-denied
                    // view is not already showing, so the two zero states never overlap.
                    viewAdapter.submitList(null)
                    if (!requireView().findViewById<LinearLayout>(R.id.permissions_denied_view)
                            .isVisible()
                    ) {
                        requireView().findViewById<TextView>(R.id.noFriendsTextView).visible()
                    }
                }
            }
        })
        viewModel.networkStateLiveData?.observe(viewLifecycleOwner, Observer<NetworkState> {
            // Identity check against LOADING; every other state, including failures, hides the
            // progress indicator.
            if (it === NetworkState.LOADING) {
                showProgress(true)
            } else {
                showProgress(false)
            }
        })
    }

    override fun getContentName(): String = "invite_contacts"

    fun handlePermissionsDenied() {
        showProgress(false)

        // If the list is empty, show permissions denied message
        val hasNoData = viewModel.petsLiveData?.value?.isEmpty() ?: true
        if (hasNoData && requireView().findViewById<LinearLayout>(R.id.permissions_denied_view) != null) {
            // hide other views
            requireView().findViewById<TextView>(R.id.noFriendsTextView)?.gone()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container_facebook_friends)
                ?.gone()

            // show zero state
            requireView().findViewById<LinearLayout>(R.id.permissions_denied_view)?.visible()

            // handle on click listener
            requireView().findViewById<TextView>(R.id.btn_turn_on_permissions)
                ?.setOnClickListener {
                    // After a denial, Android returns false here once the user has chosen not to
                    // be asked again, so that path offers the system settings page instead of
                    // another prompt.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                        ContactUtils.syncContacts(activity, {
                            viewModel.invalidateDataSource()
                        }, {
                            // A further denial re-enters this method, which shows the zero state
                            // again and re-binds this click listener.
                            handlePermissionsDenied()
                        })
                    } else {
                        context?.let {
                            AlertDialog.Builder(it)
                                .setMessage(R.string.open_settings_to_enable_contacts)
                                .setPositiveButton(R.string.action_settings) { _, _ ->
                                    openedSettings = true
                                    // A package URI naming this app makes the details-settings
                                    // screen open on this app's own page.
                                    val uri = Uri.fromParts(
                                        "package",
                                        it.packageName, null
                                    )
                                    val intent =
                                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                                    // Starts the settings screen as a new task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(intent)
                                }
                                .create().show()
                        }
                    }
                }
        }
    }
}
