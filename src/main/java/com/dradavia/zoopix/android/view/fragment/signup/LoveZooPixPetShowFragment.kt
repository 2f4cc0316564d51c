/*
 * A pet-show page shown inside WhyLoveZooPixFragment. It inflates its layout, logs when it is
 * created, and hands each press of its next button to the parent's next(). It carries no arguments
 * or saved state, which is why newInstance is a bare constructor call.
 */
package com.dradavia.zoopix.android.view.fragment.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment

import kotlinx.android.synthetic.main.fragment_love_zoopix_pet_show.view.*

import timber.log.Timber

class LoveZooPixPetShowFragment : ZoopixFragment() {

    override fun getContentName() = "love_zoopix_pet_show"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("Love Pet show on create")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_love_zoopix_pet_show, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With any other parent the cast yields null and the press is ignored. requireView() here
        // is the same root the view parameter holds.
        requireView().btn_next.setOnClickListener {
            (parentFragment as? WhyLoveZooPixFragment)?.next()
        }
    }

    companion object {

        fun newInstance(): LoveZooPixPetShowFragment {
            return LoveZooPixPetShowFragment()
        }
    }

}
