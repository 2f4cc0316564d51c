/*
 * Backs a three-tab search pager with pets, posts and hashtags pages. Each fragment is created
 * once, when the adapter is built, and kept in a map keyed by page index. getItem looks the
 * fragment up in that map, and the titles and page count are fixed.
 */
package com.dradavia.zoopix.android.view.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.dradavia.zoopix.android.view.fragment.search.SearchHashtagsFragment
import com.dradavia.zoopix.android.view.fragment.search.SearchPetsFragment
import com.dradavia.zoopix.android.view.fragment.search.SearchPostsFragment

class SearchTextPagerAdapter(fragmentManager: FragmentManager)
    : FragmentPagerAdapter(fragmentManager) {

    companion object {
        // Indices of fragments
        const val ANIMALS = 0
        const val POSTS = 1
        const val HASHTAGS = 2
        const val NUM_PAGES = 3
    }

    /**
     * getItem reads this map on every call, so replacing an entry changes which fragment a page
     * receives.
     */
    var fragmentsMap: MutableMap<Int, Fragment> = mutableMapOf(
        ANIMALS to SearchPetsFragment.newInstance(),
        POSTS to SearchPostsFragment.newInstance(),
        HASHTAGS to SearchHashtagsFragment.newInstance()
    )

    /**
     * The pager needs a fragment for every page: throws if an entry has been removed from the
     * mutable map.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            ANIMALS -> {
                fragmentsMap[ANIMALS]
            }
            POSTS -> {
                fragmentsMap[POSTS]
            }
            HASHTAGS -> {
                fragmentsMap[HASHTAGS]
            }
            else -> {
                // Only positions outside 0 to 2 reach this branch. Because getCount returns 3, the
                // pager does not request such positions.
                SearchPostsFragment.newInstance()
            }
        }!!
    }

    /**
     * The tab titles are hard-coded English strings, in the same order as the index constants.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            ANIMALS -> "Pets"
            POSTS -> "Posts"
            HASHTAGS -> "Hashtags"
            else -> ""
        }
    }

    override fun getCount(): Int {
        return NUM_PAGES
    }

}
