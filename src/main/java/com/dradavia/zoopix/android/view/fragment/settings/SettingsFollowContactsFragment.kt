/*
 * Shows a settings screen that lists pets found by syncing the device contacts, with
 * pull-to-refresh and a fallback view for when contact access is refused. onCreate builds the view
 * model and adapter, onViewCreated sets up the toolbar, starts a sync and registers observers, and
 * onActivityCreated attaches the adapter to the list. A successful sync invalidates the view
 * model's data source, and its pets and network-state LiveData then drive the rows, the progress
 * indicator and the empty text. A refused sync shows the permissions view, whose button either
 * asks again or sends the user to system settings, and openedSettings makes onResume retry once on
 * return.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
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
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.ContactUtils
import com.dradavia.zoopix.android.view.adapter.PetListAdapter
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.FindFriendsEmailViewModel

class SettingsFollowContactsFragment : ZoopixFragment() {
    override fun getContentName(): String = "follow_contacts"
    /**
     * Set to true only from the settings dialog's positive button, and read and cleared by
     * onResume, so the sync is retried once per trip to system settings.
     */
    private var openedSettings = false
    private lateinit var viewModel: FindFriendsEmailViewModel
    private lateinit var viewAdapter: PetListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(FindFriendsEmailViewModel::class.java)
        // The trailing lambda is the adapter's retry action and forwards to viewModel.retry(). The
        // adapter belongs to the fragment instance, not to one view.
        viewAdapter = PetListAdapter(errorListener = errorListener, petListStyle = PetListAdapter.PetListStyle.PetListStyleVertical) {
            viewModel.retry()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_pet_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<View>(R.id.toolbar_setting_follow_facebook_friends) as? Toolbar)
        requireView().findViewById<TextView>(R.id.txt_setting_title).text = getString(R.string.settings_list_friends_follow_contacts)
        (requireView().findViewById<View>(R.id.toolbar_setting_follow_facebook_friends) as? Toolbar)?.title = ""

        with((activity as AppCompatActivity).supportActionBar) {
            this?.setDisplayHomeAsUpEnabled(true)
        }

        // A sync runs on every view creation, so each time the screen is shown it starts from a
        // fresh contact upload or a permission check.
        syncContacts()

        requireView().findViewById<TextView>(R.id.txt_sync_contacts).setOnClickListener {
            syncContacts()
        }

        // Pull-to-refresh only reloads the data source and does not resync contacts. The spinner
        // is cleared in observe() when the next non-null list arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container_facebook_friends).setOnRefreshListener {
            viewModel.invalidateDataSource()
        }

        observe()
    }

    override fun onResume() {
        super.onResume()
        // Returning from the app settings screen: retry with the possibly granted permission
        if (openedSettings) {
            // Cleared before resyncing so that later resumes, for example after a screen-off, do
            // not trigger another sync.
            openedSettings = false
            requireView().findViewById<LinearLayout>(R.id.permissions_denied_view)?.gone()
            syncContacts()
        }
    }

    /**
     * Progress is shown before the call. It is hidden again by the network-state observer, or by
     * handlePermissionsDenied when the second callback fires.
     */
    private fun syncContacts() {
        showProgress(true)
        ContactUtils.syncContacts(activity, {
            viewModel.invalidateDataSource()
        }, {
            handlePermissionsDenied()
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This runs after onViewCreated, so requireView() already returns the inflated layout
        // here.
        viewManager = LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(R.id.list_facebook_friends).apply {
            layoutManager = viewManager
            adapter = viewAdapter
        }
    }

    fun observe() {
        // Both observers are tied to viewLifecycleOwner, so they stop with the view. If the view
        // model returns null LiveData, nothing is observed.
        viewModel.getPetsLiveData()?.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container_facebook_friends).isRefreshing = false

                if (it.size > 0) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container_facebook_friends)?.visible()
                    viewAdapter.submitList(it)
                    requireView().findViewById<TextView>(R.id.noFriendsTextView).gone()
                    requireView().findViewById<LinearLayout>(R.id.permissions_denied_view).gone()
                } else {
                    // An empty list shows the no-friends text only when READ_CONTACTS is granted.
                    // Otherwise the permissions view from handlePermissionsDenied stays in place.
                    // submitList(null) clears any old rows.
                    if (activity != null && ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        viewAdapter.submitList(null)
                        requireView().findViewById<TextView>(R.id.noFriendsTextView).visible()
                    }
                }
            }
        })
        viewModel.getNetworkStateLiveData()?.observe(viewLifecycleOwner, Observer {
            viewAdapter.setNetworkState(it)
            // Only the LOADING instance, compared by identity, shows progress. Any other state,
            // including null, hides it.
            when {
                it === NetworkState.LOADING -> showProgress(true)
                else -> showProgress(false)
            }
        })
    }

    private fun handlePermissionsDenied() {
        showProgress(false)
        // The fallback view replaces the list only when no pets are loaded yet and the view
        // exists. If pets are already shown, a refusal just stops the progress.
        if (viewModel.getPetsLiveData()?.value.isNullOrEmpty() && view?.findViewById<LinearLayout>(R.id.permissions_denied_view) != null) {
            requireView().findViewById<TextView>(R.id.noFriendsTextView)?.gone()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container_facebook_friends)?.gone()
            requireView().findViewById<LinearLayout>(R.id.permissions_denied_view)?.visible()
            requireView().findViewById<TextView>(R.id.btn_turn_on_permissions)?.setOnClickListener {
                // When Android says a rationale should be shown, the system permission prompt can
                // still appear, so syncing again asks once more. Otherwise the user is pointed to
                // the app's settings page.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                    ContactUtils.syncContacts(activity, {
                        viewModel.invalidateDataSource()
                    }, {
                        handlePermissionsDenied()
                    })
                } else {
                    val ctx = context
                    if (ctx != null) {
                        AlertDialog.Builder(ctx).apply {
                            setMessage(R.string.open_settings_to_enable_contacts)
                            setPositiveButton(R.string.action_settings) { _, _ ->
                                openedSettings = true
                                // The package URI opens this app's details page in system
                                // settings. FLAG_ACTIVITY_NEW_TASK starts it in its own task, and
                                // onResume picks up the result.
                                with(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))) {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(this)
                                }
                            }
                            create().show()
                        }
                    }

                }
            }
        }
    }
}
