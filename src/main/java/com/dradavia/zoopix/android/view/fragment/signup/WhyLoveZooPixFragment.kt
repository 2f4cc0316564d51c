/*
 * Shows a four-page swipeable sign-up intro with dot indicators, a back button and a "log in"
 * link. onViewCreated does all the wiring: it builds the adapter, attaches it to the pager and the
 * tab dots, makes the link text clickable and installs a page listener that toggles the link. The
 * inner adapter creates the four page fragments once, when it is constructed, and hands out those
 * same instances by position. next() lets outside code advance the pager with a smooth scroll.
 */
package com.dradavia.zoopix.android.view.fragment.signup

import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import kotlinx.android.synthetic.main.fragment_why_love_zoopix.*

const val LOVE_ZOOPIX_JUST_PETS = 0
/**
 * Together with LOVE_ZOOPIX_JUST_PETS = 0, these values serve as both pager positions and adapter
 * cache keys, so they must stay 0 to 3 to match getCount.
 */
const val LOVE_ZOOPIX_PET_SHOW = 1
const val LOVE_ZOOPIX_ACTIVITIES = 2
const val LOVE_ZOOPIX_FRIENDLY = 3

class WhyLoveZooPixFragment : ZoopixFragment() {

    /**
     * Assigned in onViewCreated; next() reads it, so calling next() before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pagerAdapter: WhyLoveZooPixPagerAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_why_love_zoopix, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pagerAdapter = WhyLoveZooPixPagerAdapter()
        pager.adapter = pagerAdapter
        // The adapter is set on the line before so the dots are built from its four pages.
        tabDots.setupWithViewPager(pager)
        var clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                // The tap does nothing if the host context is not an AppCompatActivity.
                var activity = context as? AppCompatActivity
                if (activity != null) {
                    NavigatorUtils.navigateFromWhyLoveZooPixToLogin(activity!!)
                }

            }
        }
        var string = resources.getString(R.string.action_log_in)
        val str = SpannableString(string)
        // The span runs from 0 to the string's length, so the whole "log in" text is the link.
        str.setSpan(clickableSpan, 0, string.length, 0)
        txt_sign_in!!.setText(str, TextView.BufferType.SPANNABLE)
        // Without LinkMovementMethod, touches never reach the ClickableSpan, so onClick would not
        // fire even though the text is set.
        txt_sign_in!!.movementMethod = LinkMovementMethod()
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Only this callback does anything. Index 3 is LOVE_ZOOPIX_FRIENDLY, the last position
            // when numPages is 4.
            override fun onPageSelected(page: Int) {
                // The login link is only shown on the last page
                if (page == 3) {
                    txt_have_account!!.visible()
                    txt_sign_in!!.visible()
                } else {
                    txt_have_account!!.invisible()
                    txt_sign_in!!.invisible()
                }
            }

        })

        btn_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The ?. call skips back navigation when the fragment is no longer attached to an
                // activity.
                activity?.onBackPressed()
            }

        })
    }



    /**
     * Declared inner so it can use the enclosing fragment's childFragmentManager, which makes the
     * pages children of this fragment.
     */
    inner class WhyLoveZooPixPagerAdapter : FragmentStatePagerAdapter(childFragmentManager) {

        // Number of pages available in the items.
        private val numPages = 4

         // caching for the pages
        private var fragmentsMap: MutableMap<Int, Fragment> = HashMap()

       init {
           // The four pages are created eagerly on each adapter construction, which happens once
           // per onViewCreated.
           fragmentsMap = mutableMapOf(
               LOVE_ZOOPIX_JUST_PETS to LoveZooPixJustPetsFragment.newInstance(),
               LOVE_ZOOPIX_PET_SHOW to LoveZooPixPetShowFragment.newInstance(),
               LOVE_ZOOPIX_ACTIVITIES to LoveZooPixActivitiesFragment.newInstance(),
               LOVE_ZOOPIX_FRIENDLY to LoveZooPixPetkindFragment.newInstance(),
           )

        }


        /**
         * This fixed count must agree with the map keys, or getItem reaches its else branch.
         */
        override fun getCount(): Int = numPages


        /**
         * Positions 0 to 3 map to the cached pages through the LOVE_ZOOPIX_* keys. Any other
         * position has no page and throws.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                LOVE_ZOOPIX_JUST_PETS -> {
                    fragmentsMap[LOVE_ZOOPIX_JUST_PETS]
                }
                LOVE_ZOOPIX_PET_SHOW -> {
                    fragmentsMap[LOVE_ZOOPIX_PET_SHOW]
                }
                LOVE_ZOOPIX_ACTIVITIES -> {
                    fragmentsMap[LOVE_ZOOPIX_ACTIVITIES]
                }
                LOVE_ZOOPIX_FRIENDLY -> {
                    fragmentsMap[LOVE_ZOOPIX_FRIENDLY]
                }
                else -> null
            }!!
        }
    }


    fun next() {
        // For example, on page 2 with a count of 4, the check 2 < 4 passes and the pager scrolls
        // to page 3.
        if (pager.currentItem < pagerAdapter.count) {
            pager.setCurrentItem(pager.currentItem + 1, true)
        }
    }


    override fun getContentName(): String {
        // Returns a fixed identifier as this fragment's content name for ZoopixFragment.
        return "why_love_zoopix"
    }

}
