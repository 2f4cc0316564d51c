package com.dradavia.zoopix.android.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.UnreadNotification
import com.dradavia.zoopix.android.model.ZoopixNotification
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.adapter.NotificationsListAdapter
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.fragment.dialog.SwitchToSelectedPetDialog
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel
import com.dradavia.zoopix.android.view.viewmodel.MyPetsViewModel
import com.dradavia.zoopix.android.view.viewmodel.NotificationsViewModel

class NotificationsFragment : ZoopixFragment() {

    private lateinit var viewModel: NotificationsViewModel
    private var mainViewModel: MainViewModel? = null
    private lateinit var myPetsViewModel: MyPetsViewModel

    private lateinit var viewManager: RecyclerView.LayoutManager
    internal lateinit var viewAdapter: NotificationsListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // All three view models are scoped to the activity, so they are shared with other
            // fragments and outlive this fragment's view.
            viewModel = ViewModelProviders.of(it).get(NotificationsViewModel::class.java)
            myPetsViewModel = ViewModelProviders.of(it).get(MyPetsViewModel::class.java)
            mainViewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
        }
        // The adapter is built once per fragment instance, so a recreated view keeps the list it
        // already showed.
        viewAdapter = NotificationsListAdapter(
                { viewModel.retry() })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // observe() runs here rather than in onViewCreated. LiveData only delivers to observers
        // whose owner is at least STARTED, so the requireView() calls inside the callbacks run
        // once the view exists.
        observe()
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<Toolbar>(R.id.notifications_toolbar))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewManager = LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(R.id.list_notifications).apply {
            layoutManager = viewManager
            adapter = viewAdapter
        }

        // A manual refresh clears the pending-refresh flag, reloads the paged source and marks
        // everything read again.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notifications).setOnRefreshListener {
            context?.let {
                UserUtils.putShouldRefreshNotifications(it, false)
            }
            viewModel.invalidateDataSource()
            notifyNotificationsRead()
        }

        requireView().findViewById<View>(R.id.progress_container).apply {
            alpha = 1f
        }
        // The progress overlay appears only when the adapter has nothing to show. A list kept from
        // an earlier view is shown at once, without a spinner.
        if (viewAdapter.currentList != null) {
            if (viewAdapter.currentList?.isEmpty() == true) {
                showProgress(true)
            }
        } else {
            showProgress(true)
        }

        // Opening the screen counts as reading all notifications.
        notifyNotificationsRead()

        context?.let {
            UserUtils.putShouldRefreshNotificationsIcon(it, false)
        }
    }

    /**
     * Binds the list, the network state and the notification click listeners to the view models' LiveData
     */
    fun observe() {
        // Observe model changes
        viewModel.notificationsLiveData.observe(viewLifecycleOwner, Observer<PagedList<ZoopixNotification>> {
            it?.apply {

                val swipeRefresh = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notifications)
                // This stops the swipe spinner started by the refresh listener once invalidation
                // delivers a new list.
                swipeRefresh.isRefreshing = false

                showProgress(false)

                // An empty page is never submitted, so an empty result hides the spinner but
                // leaves any earlier items on screen.
                if (this.size > 0) {
                    // This functions will handle submitting data to the Adapter. It will also perform the necessary diffs
                    this@NotificationsFragment.viewAdapter.submitList(this)
                }

            }
        })
        viewModel.getNetworkStateLiveData()?.observe(viewLifecycleOwner, Observer<NetworkState> {
            viewAdapter.setNetworkState(it)
        })
        // The listeners are set again on every pet-list change, so each click looks up pets in the
        // latest list.
        myPetsViewModel.petsLiveData.observe(viewLifecycleOwner, object : Observer<List<Pet>> {
            override fun onChanged(petList: List<Pet>?) {
                viewAdapter.apply {
                    onReviewRequestListener = {
                        this@NotificationsFragment.showProgress(true)
                        // A null pet list, or a notification whose petId is not among the user's
                        // pets, falls through to the toast.
                        val pet: Pet? = petList?.firstOrNull { pet -> pet.id == it.petId }

                        if (pet != null) {
                            val switchPetDialog = SwitchToSelectedPetDialog()
                            val bundle = Bundle()
                            bundle.putParcelable(switchPetDialog.ARG_PET, pet)
                            bundle.putParcelable(switchPetDialog.ARG_NOTIFICATION, it)
                            switchPetDialog.arguments = bundle
                            val activity = this@NotificationsFragment.context as? AppCompatActivity
                            switchPetDialog.show(activity?.supportFragmentManager, "switch to selected pet")
                            this@NotificationsFragment.showProgress(false)
                        } else {
                            Toast.makeText(this@NotificationsFragment.context, getString(R.string.your_pet_not_found), Toast.LENGTH_LONG).show()
                            this@NotificationsFragment.showProgress(false)
                        }
                    }

                    onPetShowWinnerClickListener = { notification ->
                        this@NotificationsFragment.context?.let { c ->
                            val pet: Pet? = petList?.firstOrNull { pet -> pet.id == notification.petId }
                            val currentPet = UserUtils.getCurrentPet(c)
                            val selectedPetId = notification.petId
                            // If the notification's pet is already the current pet, the profile
                            // opens directly. Otherwise the user is asked to switch first.
                            if (currentPet != null && selectedPetId == currentPet.id) {
                                val activity = this@NotificationsFragment.context as? AppCompatActivity
                                NavigatorUtils.navigateToProfile(activity, notification)
                            } else {
                                val switchPetDialog = SwitchToSelectedPetDialog()
                                val bundle = Bundle()
                                // The pet here can be null when no pet matches the notification's
                                // petId.
                                bundle.putParcelable(switchPetDialog.ARG_PET, pet)
                                bundle.putParcelable(switchPetDialog.ARG_NOTIFICATION, notification)
                                switchPetDialog.arguments = bundle
                                val activity = this@NotificationsFragment.context as? AppCompatActivity
                                switchPetDialog.show(activity?.supportFragmentManager, "switchPet Dialog")
                            }
                        }
                    }
                }
            }

        })
    }

    /**
     * Clears the unread notifications, then sends a broadcast to inform other components
     * that the notifications were read
     */
    private fun notifyNotificationsRead() {
        context?.let { it ->
            mainViewModel?.getUnreadNotificacions()?.postValue(emptyArray<UnreadNotification>())
            // Receivers match on this exact action string and extra key.
            val localIntent = Intent("unread notifications intent")
                    .putExtra("has unread notifications", false)
            LocalBroadcastManager.getInstance(it).sendBroadcast(localIntent)
        }
    }

    companion object {
        fun newInstance() = NotificationsFragment()
        const val TAG = "NotificationsFragment"
    }

    override fun getContentName(): String {
        return "notifications"
    }
}
