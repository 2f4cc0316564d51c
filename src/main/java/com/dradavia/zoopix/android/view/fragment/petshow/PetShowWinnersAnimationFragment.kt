/*
 * Shows a full-screen award celebration. It hides the bottom bar when its view is created, shows
 * it again in onDestroy, sets a script font on the greeting and starts confetti 1500 ms later
 * through a posted Runnable. The trophy image and the message come from the type and message
 * arguments. When no type argument is given, they come instead from the newestAward LiveData of an
 * AwardsViewModel shared across the activity. The pending confetti Runnable is kept in a field so
 * that onDestroyView and onDestroy can cancel it.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Award
import com.dradavia.zoopix.android.model.AwardType
import com.dradavia.zoopix.android.util.ConfettiUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.AwardsViewModel

class PetShowWinnersAnimationFragment : ZoopixFragment() {

    companion object {
        /**
         * Bundle keys that a caller sets. Whether an ARG_TYPE value is present decides between
         * reading the arguments and observing the view model; when present, it is matched against
         * four fixed strings in onViewCreated.
         */
        val ARG_MESSAGE = "message"
        val ARG_TYPE = "type"
    }

    private var message: String? = null
    /**
     * Null when ARG_TYPE is absent, which switches onViewCreated to observing the view model.
     */
    private var type: String? = null

    private lateinit var viewModel: AwardsViewModel

    override fun getContentName() = "pet show winners animation"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this fragment reads the same AwardsViewModel instance as the
        // other fragments of that activity. observe() relies on this lateinit field having been
        // set here.
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(AwardsViewModel::class.java)
        }

        arguments?.let {
            message = it.getString(
                PetShowWinnersAnimationFragment.ARG_MESSAGE,
                null
            )
            type = it.getString(
                PetShowWinnersAnimationFragment.ARG_TYPE,
                null
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_winners_animation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.showBottomBar(false)

        // Goes back one destination through the current controller; if there is no controller, the
        // tap does nothing.
        view.findViewById<ImageButton>(R.id.btn_exit_animation).setOnClickListener {
            NavigatorUtils.getCurrentController()?.navigateUp()
        }

        // Skipped when there is no context, which leaves the layout's default font and starts no
        // confetti.
        context?.let {
            view.findViewById<TextView>(R.id.txt_congratulations).apply {
                typeface = ResourcesCompat.getFont(it, R.font.bukhariscript_regular)
            }

            // Runs 1500 ms later and looks the container up at that moment, not now. onDestroyView
            // removes it from the handler.
            confettiRunnable = Runnable {
                ConfettiUtils.getMyConfettiManager(
                    it,
                    requireView().findViewById<FrameLayout>(R.id.winners_animation_container)
                )
            }
            handler.postDelayed(confettiRunnable, confettiDelay)
        }

        type?.let {
            // For example, PETSHOW_WINNER_2_PLACE gives the silver trophy. An unmatched string
            // sets no image, so the layout's default stays, but the message below is still
            // applied.
            when (it) {
                "PETSHOW_WINNER_1_PLACE" -> requireView().findViewById<ImageView>(
                    R.id.img_award
                ).setImageResource(R.drawable.ic_trophy_awards_gold)
                "PETSHOW_WINNER_2_PLACE" -> requireView().findViewById<ImageView>(
                    R.id.img_award
                ).setImageResource(R.drawable.ic_trophy_awards_silver)
                "PETSHOW_WINNER_3_PLACE" -> requireView().findViewById<ImageView>(
                    R.id.img_award
                ).setImageResource(R.drawable.ic_trophy_awards_bronze)
                "PETSHOW_WINNER_RIBBON" -> requireView().findViewById<ImageView>(
                    R.id.img_award
                ).setImageResource(R.drawable.ic_toppet_ribbon_blue)
            }

            // message may be null, which leaves the TextView empty.
            requireView().findViewById<TextView>(R.id.txt_message).apply { text = message }

        } ?: let {
            // Reached only when type is null, because the let block ends in apply and never yields
            // null.
            observe()
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the confetti Runnable runs on that thread.
     */
    private val handler: Handler = Handler()
    private val confettiDelay: Long = 1500L
    /**
     * Null until onViewCreated runs with a context; kept so that both destroy callbacks can cancel
     * the same pending task.
     */
    private var confettiRunnable: Runnable? = null

    private fun observe() {
        viewModel.newestAward.observe(
            // Resolves the view lifecycle on every query rather than once
            object : LifecycleOwner {
                override fun getLifecycle(): Lifecycle = viewLifecycleOwner.lifecycle
            },
            object : Observer<Award> {
                // A null award changes nothing, not even the message.
                override fun onChanged(it: Award?) {
                    it?.let { award ->
                        when (award.award) {
                            AwardType.Gold -> {
                                requireView().findViewById<ImageView>(R.id.img_award).setImageResource(R.drawable.ic_trophy_awards_gold)
                            }
                            AwardType.Silver -> {
                                requireView().findViewById<ImageView>(R.id.img_award).setImageResource(R.drawable.ic_trophy_awards_silver)
                            }
                            AwardType.Bronze -> {
                                requireView().findViewById<ImageView>(R.id.img_award).setImageResource(R.drawable.ic_trophy_awards_bronze)
                            }
                            // Top10 maps to the same blue ribbon as the PETSHOW_WINNER_RIBBON
                            // argument.
                            AwardType.Top10 -> {
                                requireView().findViewById<ImageView>(R.id.img_award).setImageResource(R.drawable.ic_toppet_ribbon_blue)
                            }
                            else -> {
                            }
                        }
                        // Set for every non-null award, including types that fall to else and
                        // leave the image unchanged.
                        requireView().findViewById<TextView>(R.id.txt_message).apply { text = award.message }
                    }
                }
            }
        )
    }

    override fun onDestroyView() {
        // Cancelling here stops the Runnable from calling requireView after the view is gone,
        // where it would throw IllegalStateException.
        handler.removeCallbacks(confettiRunnable)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Cancels a second time and restores the bottom bar that onViewCreated hid.
        handler.removeCallbacks(confettiRunnable)
        (activity as? MainActivity)?.showBottomBar(true)
        super.onDestroy()
    }
}
