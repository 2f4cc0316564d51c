/*
 * Plays the pet show results screen: it hides the bottom bar, drops confetti after a short delay,
 * and cycles a horizontal list of the recent winners on a timer. The winners come from the
 * activity-scoped AwardsViewModel, so the screen shows whatever was loaded there before it opened.
 * Both timed effects run as Runnables on one Handler. Each runnable is removed in onDestroyView
 * and again in onDestroy, so neither fires after the view is gone, and onDestroy also brings the
 * bottom bar back.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.PetShowWinner
import com.dradavia.zoopix.android.util.ConfettiUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.adapter.PetShowResultsAnimationListAdapter
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.AwardsViewModel

class PetShowResultsAnimationFragment : ZoopixFragment() {
    private lateinit var viewModel: AwardsViewModel
    private lateinit var viewAdapter: PetShowResultsAnimationListAdapter
    private var confettiRunnable: Runnable? = null
    var carouselRunnable: Runnable? = null
    var currentItemIndex = 0
    /**
     * Handler() binds to the Looper of the thread that builds the fragment, so both runnables run
     * on that thread.
     */
    var handler: Handler = Handler()
    /**
     * Time in milliseconds that each carousel item stays before the list scrolls to the next.
     */
    val carouselDelay: Long = 4000
    /**
     * Confetti starts 1500 ms after the view is created.
     */
    private val confettiDelay: Long = 1500

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so winners set by other screens on the same activity are visible
        // here.
        activity?.let { viewModel = ViewModelProviders.of(it).get(AwardsViewModel::class.java) }
    }

    override fun onCreateView(inflater: LayoutInflater,  container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_results_animation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hide bottom bar
        (activity as? MainActivity)?.showBottomBar(false)

        // Bind button listener
        requireView().findViewById<ImageButton>(R.id.btn_exit_animation).setOnClickListener {
            NavigatorUtils.getCurrentController()?.navigateUp()
        }

        context?.let { ctx ->
            // Define font
            requireView().findViewById<TextView>(R.id.txt_best_in_show).typeface = ResourcesCompat.getFont(ctx, R.font.bukhariscript_regular)

            // Launch confetti after a delay
            confettiRunnable = Runnable {
                ConfettiUtils.getMyConfettiManager(ctx, requireView().findViewById<FrameLayout>(R.id.winners_animation_container))
            }
            handler.postDelayed(confettiRunnable, confettiDelay)
        }

        val layoutMan = LinearLayoutManager(context , LinearLayoutManager.HORIZONTAL, false)

        // Get the recent winners to show
        viewModel.recentWinners.value?.let { winners ->

            // Add item to scroll over the awarded ones
            val flattenWinnersList: MutableList<PetShowWinner?> = mutableListOf(null)

            // Add every winner's PetShowWinner with all the pet owner's and pet data
            if (winners.petShowPost1Place != null) flattenWinnersList.add(winners.petShowPost1Place)
            if (winners.petShowPost2Place != null) flattenWinnersList.add(winners.petShowPost2Place)
            if (winners.petShowPost3Place != null) flattenWinnersList.add(winners.petShowPost3Place)

            viewAdapter =
                PetShowResultsAnimationListAdapter(flattenWinnersList)

            requireView().findViewById<RecyclerView>(R.id.list_awarded).apply {
                layoutManager = layoutMan
                adapter = viewAdapter
            }

            // The snap helper settles each scroll with one item centred.
            LinearSnapHelper().attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.list_awarded))

            viewAdapter.notifyDataSetChanged()

            // Carousel runnable to loop 4 seconds per item
            carouselRunnable = Runnable {
                requireView().findViewById<RecyclerView>(R.id.list_awarded)?.smoothScrollToPosition(currentItemIndex)

                // Wraps at the last index, so with 4 items the scrolls go 0, 1, 2, 3, 0 and so on,
                // one every 4 seconds.
                if (currentItemIndex == flattenWinnersList.size - 1)
                    currentItemIndex = 0 else currentItemIndex++

                handler.postDelayed(carouselRunnable, carouselDelay)
            }
            // Posted without delay, so the first scroll, to index 0, happens right away.
            handler.post(carouselRunnable)
        }
    }

    /**
     * Removing the callbacks here stops a pending runnable from calling requireView after the view
     * is destroyed.
     */
    override fun onDestroyView() {
        handler.removeCallbacks(confettiRunnable)
        handler.removeCallbacks(carouselRunnable)

        super.onDestroyView()
    }

    override fun onDestroy() {
        handler.removeCallbacks(confettiRunnable)
        handler.removeCallbacks(carouselRunnable)

        // Show bottom bar
        (activity as? MainActivity)?.showBottomBar(true)

        super.onDestroy()
    }

    override fun getContentName() = "pet show results animation"

}
