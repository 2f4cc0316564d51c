/*
 * Shows the pet show results as a paged list under a banner that reflects the state of the current
 * or next pet show. Three view models feed it: the results model is scoped to this fragment, while
 * show status and most-awarded pets come from the activity and are shared with anything else that
 * uses the same activity. Observers registered in onViewCreated push list pages and network state
 * into the adapter, and they rebuild the banner whenever a status arrives. onResume also rebuilds
 * the banner from a stored status. The banner either shows a start date text or counts down
 * through a single CountDownTimer, which setTimer replaces and onPause cancels.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.betterSmoothScrollToPosition
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.NewPetShowTheme
import com.dradavia.zoopix.android.model.PetShowStatus
import com.dradavia.zoopix.android.util.DateTimeUtils
import com.dradavia.zoopix.android.util.GlideApp
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.PetShowThemeUtil
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.OnReselectedDelegate
import com.dradavia.zoopix.android.view.adapter.BestInShowListAdapter
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.BestInShowViewModel
import com.dradavia.zoopix.android.view.viewmodel.MostAwardedPetsViewModel
import com.dradavia.zoopix.android.view.viewmodel.PetShowStatusViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor
import timber.log.Timber

class BestInShowFragment : ZoopixFragment(), OnReselectedDelegate {

    override fun getContentName() = "best_in_show"

    private lateinit var petShowStatusViewModel: PetShowStatusViewModel
    private lateinit var mostAwardedViewModel: MostAwardedPetsViewModel
    private lateinit var viewModel: BestInShowViewModel

    private lateinit var viewAdapter: BestInShowListAdapter

    /**
     * Set from arguments in onCreate. It stays false when there are no arguments, but becomes true
     * when arguments exist without ARG_UP_NAVIGATION_ENABLED.
     */
    private var displayHomeAsUpEnabled = false

    /**
     * Holds the only running countdown. setTimer cancels the old one before replacing it, and
     * onPause cancels it so ticks stop while the fragment is paused.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Tick period in milliseconds, so the displayed minutes are recomputed once a second.
     */
    val TIME_LEFT_REFRESH_INTERVAL: Long = 1000

    /**
     * Millisecond sizes held as Int. The largest, daysInMilli, is 86,400,000, which is inside Int
     * range, and dividing a Long by them still yields a Long.
     */
    private val secondsInMilli = 1000
    private val minutesInMilli = secondsInMilli * 60
    private val hoursInMilli = minutesInMilli * 60
    private val daysInMilli = hoursInMilli * 24

    companion object {
        const val TAG = "PetShowFeedFragment"
        const val ARG_UP_NAVIGATION_ENABLED = "ARG_UP_NAVIGATION_ENABLED"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            displayHomeAsUpEnabled = it.getBoolean(ARG_UP_NAVIGATION_ENABLED, true)
        }

        // Fragment-scoped, so each fragment instance gets its own results model. The two models
        // below are activity-scoped and are only assigned inside the let block, so this must run
        // while attached, because loadPetShowStatus below reads one of them.
        viewModel = ViewModelProviders.of(this).get(BestInShowViewModel::class.java)
        activity?.let {
            petShowStatusViewModel = ViewModelProviders.of(it).get(PetShowStatusViewModel::class.java)
            mostAwardedViewModel = ViewModelProviders.of(it).get(MostAwardedPetsViewModel::class.java)
        }

        // The adapter's callback retries the failed page load through the results view model.
        viewAdapter = BestInShowListAdapter {
            viewModel.retry()
        }

        // Loading starts before any view exists. The observers attached later in onViewCreated
        // still receive the latest LiveData value once they become active.
        viewModel.loadPetShowResults()
        petShowStatusViewModel.loadPetShowStatus()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_best_in_show, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val parentActivity = activity as AppCompatActivity

        // Assumes the host is an AppCompatActivity. The title is blanked after toolbar_back is
        // installed as the support action bar.
        parentActivity.setSupportActionBar(requireView().findViewById(R.id.toolbar_back))
        requireView().findViewById<Toolbar>(R.id.toolbar_back).title = ""

        parentActivity.supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled)

            // The info button gets its listener only inside this block, so only when a support
            // action bar exists.
            requireView().findViewById<ImageButton>(R.id.button_petshow_info).setOnClickListener {
                NavigatorUtils.navigateToPetShowInfo(parentActivity)
            }
        }

        val viewManager = LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(R.id.list_best_in_show).apply {
            layoutManager = viewManager
            adapter = viewAdapter
        }

        // The spinner started by pull-to-refresh is cleared by the results observer when a new
        // list arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener {
            refresh()
        }

        observe()
    }

    /**
     * Picks one of three banner layouts. A live show hides the banner, shows the toolbar title and
     * counts down to the current endAt. A scheduled next show shows the banner and logo, with
     * either a start date or a countdown to its startAt. When there is neither, the banner shows
     * the coming-soon text with the timer hidden. A null status leaves every view untouched, and
     * nothing happens while the fragment is not marked visible to the user.
     */
    private fun setupBanner(status: PetShowStatus?) {
        if (!userVisibleHint) {
            return
        }
        status?.let {
            // An absent current show or a null isOpen counts as not ongoing. Any non-null next
            // counts as scheduled, even during a live show, but the ongoing branch is checked
            // first below.
            val isShowOngoing = it.current?.isOpen ?: false
            val isShowScheduled = it.next != null

            if (isShowOngoing) {
                // This first check only sets the status texts; the second isOpen check further
                // down sets the layout visibility.
                if (it.current?.newTheme?.title.isNullOrBlank()) {
                    requireView().findViewById<TextView>(R.id.txt_status)?.text = getString(R.string.time_remaining_to_enter)
                    requireView().findViewById<TextView>(R.id.txt_petshow_theme_name)?.gone()
                } else {
                    requireView().findViewById<TextView>(R.id.txt_status)?.text = getString(R.string.time_remaining_to_enter_themed)
                    requireView().findViewById<TextView>(R.id.txt_petshow_theme_name)?.text = getString(R.string.x_petshow, it.current?.newTheme?.title)
                    requireView().findViewById<TextView>(R.id.txt_petshow_theme_name)?.visible()
                }
            } else {
                requireView().findViewById<TextView>(R.id.txt_status)?.text = getString(R.string.show_starts_in)
                requireView().findViewById<TextView>(R.id.txt_petshow_theme_name)?.gone()
            }
            // Hidden here; applyTheme shows it again when the theme has a non-blank title.
            requireView().findViewById<TextView>(R.id.txt_current_petshow_title)?.gone()

            requireView().findViewById<TextView>(R.id.txt_learn_more)?.text = getString(R.string.learn_more)

            // The click opens the info screen only if the context is an AppCompatActivity.
            requireView().findViewById<ConstraintLayout>(R.id.petshow_banner)?.setOnClickListener {
                (context as? AppCompatActivity)?.let { activity ->
                    NavigatorUtils.navigateToPetShowInfo(activity)
                }
            }

            if (isShowOngoing) { // live show
                requireView().findViewById<ConstraintLayout>(R.id.petshow_banner)?.gone()

                requireView().findViewById<TextView>(R.id.txt_toolbar_title)?.visible()
                requireView().findViewById<ImageView>(R.id.logo)?.gone()

                it.current?.let { currentPetShowStatus ->
                    requireView().findViewById<FrameLayout>(R.id.frame_start_date)?.gone()

                    requireView().findViewById<ConstraintLayout>(R.id.linear_timer)?.visible()

                    // Despite its name, secondsLeft holds milliseconds. A show ending two hours
                    // from now gives 7,200,000, which setTimer uses directly as the countdown
                    // length.
                    val endAtTimeInMillis = currentPetShowStatus.endAt.time
                    val currentTimeInMillis = Calendar.getInstance().time.time

                    val secondsLeft = endAtTimeInMillis - currentTimeInMillis

                    setTimer(secondsLeft)

                    currentPetShowStatus.newTheme?.let { it1 -> applyTheme(it1) }
                }
            } else if (isShowScheduled) { // next show scheduled. Shows its start date or a countdown until it starts

                requireView().findViewById<ConstraintLayout>(R.id.petshow_banner)?.visible()
                requireView().findViewById<ImageView>(R.id.logo)?.visible()

                requireView().findViewById<TextView>(R.id.txt_toolbar_title)?.gone()

                it.next?.let { nextPetShow ->
                    setTimerOrStartDate(nextPetShow.startAt)

                    nextPetShow.newTheme?.let { theme ->
                        applyTheme(theme)
                    }
                }
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.petshow_banner)?.visible()
                requireView().findViewById<FrameLayout>(R.id.frame_start_date)?.visible()
                requireView().findViewById<TextView>(R.id.txt_start_date)?.text = getString(R.string.next_show_coming_soon)
                requireView().findViewById<ConstraintLayout>(R.id.linear_timer)?.gone()
            }
        }
    }

    /**
     * Every theme field is optional. When a color is absent, or parseColorOrNull gives null, the
     * affected views keep their current color. Each text color goes through Color.parseColor,
     * which throws on a malformed string. The catch logs the failure only when a Timber tree is
     * planted, then continues with the next color.
     */
    private fun applyTheme(theme: NewPetShowTheme) {
        theme.secondaryColor?.let { it1 ->
            PetShowThemeUtil.parseColorOrNull(it1, "secondaryColor")?.apply {
                requireView().findViewById<ConstraintLayout>(R.id.linear_timer)?.backgroundColor = this
                requireView().findViewById<FrameLayout>(R.id.frame_start_date)?.backgroundColor = this
                // mutate() gives this button its own drawable state, so the tint does not spread
                // to other views that share the same drawable resource.
                requireView().findViewById<ImageButton>(R.id.button_petshow_info)?.drawable?.mutate()?.setTint(this)
            }
        }

        theme.textColors?.colorThe?.also {
            try {
                Color.parseColor(it).apply {
                    requireView().findViewById<TextView>(R.id.txt_title_first_line)?.textColor = this
                }
            } catch (e: Exception) {
                if (Timber.treeCount() > 0) Timber.e(e, "Failed to parse colorThe: $it on Best In Show banner")
            }
        }

        theme.textColors?.colorPetShowTitle?.also {
            try {
                Color.parseColor(it).apply {
                    requireView().findViewById<TextView>(R.id.txt_current_petshow_title)?.textColor = this
                }
            } catch (e: Exception) {
                if (Timber.treeCount() > 0) Timber.e(e, "Failed to parse colorPetShowTitle: $it on Best In Show banner")
            }
        }

        theme.textColors?.colorPetShowLogo?.also {
            try {
                Color.parseColor(it).apply {
                    requireView().findViewById<TextView>(R.id.txt_petshow)?.textColor = this
                }
            } catch (e: Exception) {
                if (Timber.treeCount() > 0) Timber.e(e, "Failed to parse colorPetShowLogo: $it on Best In Show banner")
            }
        }

        theme.textColors?.colorViewNow?.also {
            try {
                Color.parseColor(it).apply {
                    requireView().findViewById<TextView>(R.id.txt_learn_more)?.textColor = this
                }
            } catch (e: Exception) {
                if (Timber.treeCount() > 0) Timber.e(e, "Failed to parse colorViewNow: $it on Best In Show banner")
            }
        }

        // A null or blank title hides the title view and uses the "next" wording for the first
        // line. Otherwise the title is shown beneath the "get ready for the" line.
        if (theme.title.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.txt_current_petshow_title)?.gone()
            requireView().findViewById<TextView>(R.id.txt_title_first_line)?.text = getString(R.string.get_ready_for_the_next)
        } else {
            theme.title?.let { petshowTitle ->
                requireView().findViewById<TextView>(R.id.txt_current_petshow_title)?.apply {
                    text = petshowTitle
                    visible()
                }
                requireView().findViewById<TextView>(R.id.txt_title_first_line)?.text = getString(R.string.get_ready_for_the)
            }
        }

        if (theme.optionalText.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.txt_optional)?.gone()
        } else {
            theme.optionalText?.let { optionalText ->
                requireView().findViewById<TextView>(R.id.txt_optional)?.apply {
                    text = "${optionalText} "
                    visible()
                }
            }
        }

        // Tablets load the large header and other devices the small one. Without a url, the
        // current background image is kept.
        context?.let { context ->
            val url = if (SystemUtils.isTablet(context)) {
                theme.headerBackground?.large
            } else {
                theme.headerBackground?.small
            }

            url?.let {
                GlideApp.with(context)
                    .load(it)
                    .into(requireView().findViewById<ImageView>(R.id.banner_background))
            }
        }
    }

    /**
     * Chooses the display by whole days left, truncated by integer division. For example, 10 days
     * shows the formatted date, 3 days 5 hours gives daysLeft 3 and shows weekday and hour, and 1
     * day 23 hours gives daysLeft 1 and shows a countdown. A start time already in the past gives
     * zero or negative days, so it also takes the countdown branch.
     */
    private fun setTimerOrStartDate(startAt: Date) {
        val startTimeInMillis = startAt.time
        val currentTimeInMillis = Calendar.getInstance().time.time

        val timeInMillisLeft = startTimeInMillis - currentTimeInMillis

        val daysLeft = (timeInMillisLeft / daysInMilli).toInt()
        if (daysLeft >= 7) { // more than 1 week. Show start date instead of "days left"
            requireView().findViewById<TextView>(R.id.txt_start_date)?.text = DateTimeUtils.formatPetShowTime(startAt)
            requireView().findViewById<FrameLayout>(R.id.frame_start_date)?.visible()
            requireView().findViewById<ConstraintLayout>(R.id.linear_timer)?.gone()
        } else if (daysLeft >= 2) { // show weekday and hour of the start instead of countdown
            // Locale.US fixes the weekday name and the AM/PM marker to English regardless of the
            // device language.
            val dayOfWeek = SimpleDateFormat("EEEE", Locale.US).format(startAt)
            val cal: Calendar = Calendar.getInstance()
            cal.time = startAt
            val hour: Int = cal.get(Calendar.HOUR_OF_DAY)
            // Hours before 10 use the padded pattern, so 09:00 formats as "09 AM" and midnight as
            // "12 AM", while 14:00 formats as "2 PM".
            val time = if (hour < 10) {
                SimpleDateFormat("hh a", Locale.US).format(startAt)
            } else {
                SimpleDateFormat("h a", Locale.US).format(startAt)
            }
            requireView().findViewById<TextView>(R.id.txt_start_date)?.text = getString(R.string.day_at_time, dayOfWeek, time)
            requireView().findViewById<FrameLayout>(R.id.frame_start_date)?.visible()
            requireView().findViewById<ConstraintLayout>(R.id.linear_timer)?.gone()
        } else {
            requireView().findViewById<FrameLayout>(R.id.frame_start_date)?.gone()
            requireView().findViewById<ConstraintLayout>(R.id.linear_timer)?.visible()
            setTimer(timeInMillisLeft)
        }
    }

    /**
     * Invalidating the data sources makes both paged lists reload from scratch. The status reload
     * reaches setupBanner through its observer.
     */
    private fun refresh() {
        viewModel.invalidateDataSource()
        mostAwardedViewModel.invalidateDataSource()
        petShowStatusViewModel.loadPetShowStatus()
    }

    /**
     * Cancelling here stops the countdown from touching views while the fragment is not in the
     * foreground.
     */
    override fun onPause() {
        super.onPause()

        countDownTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()

        // Rebuilds the banner from the status stored via UserUtils, which also restarts the
        // countdown cancelled in onPause. The cast assumes an attached AppCompatActivity.
        setupBanner(UserUtils.getPetShowStatus(activity as AppCompatActivity))
    }

    /**
     * Scrolls the results list back to the top when its tab is selected again.
     */
    override fun onReselected() {
        requireView().findViewById<RecyclerView>(R.id.list_best_in_show).betterSmoothScrollToPosition(0)
    }

    private fun observe() {

        // Null or empty lists are ignored, so the adapter keeps whatever most-awarded list it
        // already had.
        mostAwardedViewModel.mostAwardedPetsLiveData.observe(viewLifecycleOwner, Observer { mostAwardedList ->
            if (mostAwardedList != null && mostAwardedList.size > 0) {
                viewAdapter.setMostAwardedList(mostAwardedList)
            }
        })

        viewModel.petShowResultsLiveData.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false

            // clear first so the paged list is fully refreshed
            viewAdapter.submitList(null)
            viewAdapter.submitList(it)
        })

        // networkStateLiveData is nullable; when it is null, no network observer is registered.
        // LOADING and ERROR replace the list with a full-screen progress or error view only while
        // no results are loaded. Once results exist, the list stays and only the adapter receives
        // the state. Every other state, including null, shows the list again and hides the error
        // view.
        viewModel.networkStateLiveData?.observe(viewLifecycleOwner, object : Observer<NetworkState?> {
            override fun onChanged(networkState: NetworkState?) {

                when (networkState) {
                    NetworkState.LOADING -> {
                        if (viewModel.petShowResultsLiveData.value.isNullOrEmpty()) {
                            requireView().findViewById<View>(R.id.network_error)?.visible()
                            requireView().findViewById<View>(R.id.network_error)?.findViewById<LinearLayout>(R.id.page_error_container)?.gone()
                            requireView().findViewById<View>(R.id.network_error)?.findViewById<ProgressBar>(R.id.progressbar)?.visible()

                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.gone()
                        }
                    }
                    NetworkState.ERROR -> {
                        if (viewModel.petShowResultsLiveData.value.isNullOrEmpty()) {
                            requireView().findViewById<View>(R.id.network_error)?.visible()
                            requireView().findViewById<View>(R.id.network_error)?.findViewById<LinearLayout>(R.id.page_error_container)?.visible()
                            requireView().findViewById<View>(R.id.network_error)?.findViewById<ProgressBar>(R.id.progressbar)?.gone()
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.gone()

                            // The listener is set each time ERROR arrives, replacing the previous
                            // one, and runs the same refresh as pull-to-refresh.
                            requireView().findViewById<View>(R.id.network_error)?.findViewById<TextView>(R.id.btn_reload_page)?.setOnClickListener {
                                refresh()
                            }
                        }
                    }
                    else -> {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.visible()
                        requireView().findViewById<View>(R.id.network_error)?.gone()
                    }
                }
                viewAdapter.setNetworkState(networkState)
            }
        })

        // Each status emission rebuilds the whole banner, which may restart the countdown.
        petShowStatusViewModel.petShowStatusLiveData.observe(viewLifecycleOwner, Observer {
            setupBanner(it)
        })
    }

    /**
     * The parameter is a length in milliseconds. Each tick splits the remaining time into whole
     * days, hours and minutes, and shows each with at least two digits. Leftover seconds are not
     * displayed. For example, 93,784,000 ms is 1 day with 7,384,000 left, then 2 hours with
     * 184,000 left, then 3 minutes, shown as 01, 02 and 03. A count of 103 days is shown as "10"
     * followed by "3", which gives "103".
     */
    private fun setTimer(secondsLeft: Long) {
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(secondsLeft, TIME_LEFT_REFRESH_INTERVAL) {
            override fun onTick(millisUntilFinished: Long) {
                val days = (millisUntilFinished / daysInMilli).toInt()
                val daysTimeMillisLeftOver = millisUntilFinished % daysInMilli

                val hours = (daysTimeMillisLeftOver / hoursInMilli).toInt()
                val hoursTimeMillisLeftOver = daysTimeMillisLeftOver % hoursInMilli

                val minutes = (hoursTimeMillisLeftOver / minutesInMilli).toInt()
                val minutesTimeMillisLeftOver = hoursTimeMillisLeftOver % minutesInMilli

                requireView().findViewById<TextView>(R.id.txt_days_digits)?.text = "${days / 10}${days % 10}"
                requireView().findViewById<TextView>(R.id.txt_hours_digits)?.text = "${hours / 10}${hours % 10}"
                requireView().findViewById<TextView>(R.id.txt_minutes_digits)?.text = "${minutes / 10}${minutes % 10}"
            }

            // When the countdown ends, the results data source is invalidated so the list reloads.
            // The banner itself is rebuilt only when a new status arrives or on resume.
            override fun onFinish() {
                viewModel.invalidateDataSource()
            }
        }.start()
    }
}
