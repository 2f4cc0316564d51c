/*
 * Hosts a search box above a tabbed pager and forwards each query to the page currently shown.
 * Pages receive queries through SearchListener: the code asks the pager adapter for the item at
 * the current or selected position, and it skips pages that do not implement the interface. Typing
 * shows progress at once and submits the text after a 700 ms pause, using a Timer whose task hands
 * the work back to the UI thread. An explicit submit forwards the query immediately and records it
 * with analytics. A tag passed in the arguments opens page 2 with that tag already submitted, the
 * pending timer is cancelled when the view is destroyed, and the keyboard is hidden on pause.
 */
package com.dradavia.zoopix.android.view.fragment.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.tabs.TabLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.activity.OnReselectedDelegate
import com.dradavia.zoopix.android.view.activity.OnSelectedDelegate
import com.dradavia.zoopix.android.view.adapter.SearchTextPagerAdapter
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.SearchPetsViewModel

import kotlinx.android.synthetic.main.fragment_search_text.view.*

import org.jetbrains.anko.runOnUiThread

import timber.log.Timber

import java.util.Timer
import java.util.TimerTask

class SearchTextFragment : ZoopixFragment(), OnReselectedDelegate, OnSelectedDelegate {

    /**
     * Implemented by the pager's pages. Every call site casts with as?, so a page that does not
     * implement this interface is ignored rather than causing a crash.
     */
    interface SearchListener {
        fun onQueryTextSubmit(query: String?)
        fun onShowProgress(query: String?)
        fun onClearHistory()
    }

    private lateinit var viewModel: SearchPetsViewModel

    private lateinit var viewPagerAdapter: SearchTextPagerAdapter

    /**
     * Read from the HASHTAG argument. An empty value means that no search is preset when the view
     * is created.
     */
    private var tagToSearch = ""

    /**
     * Always points at the query listener's latest Timer, so onDestroyView can cancel a delayed
     * search that is still pending.
     */
    private var searchTimer: Timer? = null

    companion object {
        const val TAG = "SearchTextFragment"

        const val HASHTAG = "HashTag"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.apply {
            // The view model is scoped to this fragment, not to the activity. The activity?.apply
            // only makes the lookup depend on the fragment being attached.
            viewModel = ViewModelProviders.of(this@SearchTextFragment).get(SearchPetsViewModel::class.java)
        }
        arguments?.apply {
            // If the HASHTAG key is missing, tagToSearch stays empty.
            tagToSearch = getString(HASHTAG, "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_text, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewPagerAdapter = SearchTextPagerAdapter(childFragmentManager)
        requireView().viewpager_search_text.adapter = viewPagerAdapter
        // Keeps pages up to two positions on either side of the current one alive, so switching
        // tabs reuses them instead of rebuilding them.
        requireView().viewpager_search_text.offscreenPageLimit = 2
        requireView().tabs_search_text.setupWithViewPager(requireView().viewpager_search_text)
        requireView().tabs_search_text.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // On a tab switch, the current query is sent again to the newly selected page,
            // progress first and then the submit, so every tab shows results for the same text.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    val searchListener = viewPagerAdapter.instantiateItem(requireView().viewpager_search_text, tab.position) as? SearchListener
                    if (searchListener != null) {
                        searchListener.onShowProgress(requireView().search_text_view.query.toString())
                        searchListener.onQueryTextSubmit(requireView().search_text_view.query.toString())
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })
        requireView().btn_search_text_clear_history.setOnClickListener {
            // Only the page currently shown is asked to clear its history.
            val searchListener = viewPagerAdapter.instantiateItem(requireView().viewpager_search_text, requireView().viewpager_search_text.currentItem) as? SearchListener
            searchListener?.onClearHistory()
        }

        // Focus is requested only while the activity reports this fragment as visible, so a hidden
        // instance does not take the keyboard.
        if ((activity as? MainActivity)?.isFragmentVisible(this) == true) {
            requireView().search_text_view.requestFocus()
        }

        requireView().search_text_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Created once per listener and recorded in searchTimer. onQueryTextChange replaces
            // both together.
            private var timer = Timer().also { searchTimer = it }
            // Delay in ms before a text change is submitted as a search
            private val DELAY: Long = 700

            // The clear-history button is shown only when the submitted query is null or empty,
            // and hidden whenever there is text.
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (query.isNullOrEmpty()) {
                    requireView().btn_search_text_clear_history?.visible()
                } else {
                    requireView().btn_search_text_clear_history?.gone()
                }
                if (requireView().viewpager_search_text != null) {
                    val searchListener = viewPagerAdapter.instantiateItem(requireView().viewpager_search_text, requireView().viewpager_search_text.currentItem) as? SearchListener
                    if (searchListener != null) {
                        searchListener.onQueryTextSubmit(query)
                        query?.apply {
                            AnalyticsUtils.trackSearch(this)
                        }
                    }
                }

                (requireView().search_text_view?.findViewById<View>(R.id.search_close_btn) as? ImageView)?.apply {
                    // Forced to stay enabled and visible after each submit so that the click
                    // handler set below is always reachable, even with an empty query.
                    this.isEnabled = true
                    this.visible()
                }

                return true
            }

            // Progress is shown on every keystroke, but the actual submit is debounced through the
            // timer below.
            override fun onQueryTextChange(newText: String?): Boolean {
                if (requireView().viewpager_search_text != null) {
                    val searchListener = viewPagerAdapter.instantiateItem(requireView().viewpager_search_text, requireView().viewpager_search_text.currentItem) as? SearchListener
                    searchListener?.onShowProgress(newText)

                    if (newText.isNullOrEmpty()) {
                        requireView().btn_search_text_clear_history?.visible()
                    } else {
                        requireView().btn_search_text_clear_history?.gone()
                    }
                }

                // A cancelled Timer cannot schedule again, so each change starts a new one. For
                // example, typing c, a, t 200 ms apart cancels the timers for "c" and "ca", and
                // only "cat" is submitted 700 ms after the last key.
                timer.cancel()
                timer = Timer().also { searchTimer = it }
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // The task runs on the Timer's thread. If the fragment has been detached,
                        // context is null and nothing runs, and the view?. check skips the work
                        // once the view is gone.
                        context?.runOnUiThread {
                        if (view?.viewpager_search_text != null) {
                            val searchListener = viewPagerAdapter.instantiateItem(requireView().viewpager_search_text, requireView().viewpager_search_text.currentItem) as? SearchListener

                            searchListener?.apply {
                                try {
                                    // TimerTask runs on the Timer's background thread, so the work
                                    // above is posted to the UI thread.
                                    context?.runOnUiThread {
                                        this@apply.onShowProgress(newText)
                                        this@apply.onQueryTextSubmit(newText)
                                        newText?.apply {
                                            AnalyticsUtils.trackSearch(this)
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Errors are logged only if a Timber tree has been planted,
                                    // and they are otherwise dropped.
                                    if (Timber.treeCount() > 0) Timber.e(e, e.message.toString())
                                }
                            }
                        }
                        }
                    }
                }, DELAY)
                (requireView().search_text_view?.findViewById<View>(R.id.search_close_btn) as? ImageView)?.apply {
                    // Kept visible after each text change as well, so clearing the text never
                    // hides the button that also acts as back.
                    this.isEnabled = true
                    this.visible()
                }

                return true
            }
        })

        // With a preset tag, page 2 is selected first. setQuery with submit set to true then runs
        // onQueryTextSubmit above, which sends the tag to that page.
        if (tagToSearch.isNotEmpty()) {
            requireView().viewpager_search_text.currentItem = 2
            requireView().search_text_view.setQuery(tagToSearch, true)
        } else {
            requireView().viewpager_search_text.currentItem = 0
        }
        (requireView().search_text_view.findViewById<View>(R.id.search_close_btn) as ImageView).apply {
            this.isEnabled = true
            this.visible()
            this.setOnClickListener {
                // With text present, the click clears the query. With the box already empty, it
                // drops focus and performs a back press instead.
                if (requireView().search_text_view.query?.isNotEmpty() == true) {
                    requireView().search_text_view.setQuery(null, true)
                } else {
                    requireView().search_text_view.clearFocus()
                    activity?.onBackPressed()
                }
            }
        }
    }

    override fun onReselected() {
        NavigatorUtils.navigateUp()
    }

    override fun onSelected() {
        // Reselecting this screen from the activity navigates up, while selecting it invalidates
        // the view model's data source.
        viewModel.invalidateDataSource()
    }

    override fun getContentName(): String {
        return "main_search"
    }

    fun unFocusSearch() {
        // The safe call on search_text_view and the null check on activity cover a missing view
        // and a detached fragment. The keyboard is hidden only when an activity is available.
        requireView().search_text_view?.clearFocus()
        val newActivity = activity
        if (newActivity != null) {
            newActivity.hideKeyboard()
        }
    }

    override fun onPause() {
        super.onPause()
        unFocusSearch()
    }

    override fun onDestroyView() {
        // The timer is cancelled before the view is torn down, so a scheduled search does not fire
        // against a destroyed view.
        searchTimer?.cancel()
        super.onDestroyView()
    }
}
