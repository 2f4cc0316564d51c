/*
 * Lets the user enter a URL for a post, under a toolbar styled from the SearchCategory in the
 * fragment's arguments. The URL is held in a PublishAdditionalInfoViewModel scoped to the host
 * activity, so other fragments there share its LiveData. onCreate reads the argument and gets the
 * view model before onViewCreated fills the toolbar, wires the buttons and starts observing.
 * Saving posts the typed text and navigates up, while observing refills the field from any stored
 * value.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.SearchCategory
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.PublishAdditionalInfoViewModel
import kotlinx.android.synthetic.main.fragment_publish_additional_info.view.*
import org.jetbrains.anko.textColor

class PublishAdditionalInfoFragment : ZoopixFragment() {

    private var category: SearchCategory? = null

    /**
     * Taken from the activity's view model store, so it outlives this fragment and is shared with
     * others in the same activity.
     */
    private lateinit var viewModel: PublishAdditionalInfoViewModel

    override fun getContentName() = "category url"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stays null without arguments, and the toolbar then gets no title, color or icon.
        arguments?.let { args ->
            category = args.getParcelable(ARG_CATEGORY)
        }

        activity?.let {
            viewModel = ViewModelProviders.of(it).get(PublishAdditionalInfoViewModel::class.java)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_publish_additional_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val category = category
        val title = requireView().txt_search_category_toolbar_title
        title.text = category?.name
        requireView().btn_search_category_toolbar_left.visible()
        requireView().btn_search_category_toolbar_left.setOnClickListener {
            activity?.hideKeyboard()
            NavigatorUtils.navigateUp()
        }

        context?.let {
            // color and toolbarIcon are resource ids, resolved with this context; when one is
            // null, the layout's default is kept.
            category?.color?.let { colorRes ->
                title.textColor = ContextCompat.getColor(it, colorRes)
            }
            category?.toolbarIcon?.let { iconRes ->
                Glide.with(it).load(iconRes).into(requireView().img_search_category_toolbar)
            }
        }

        requireView().btn_save_additional_info.setOnClickListener {
            // The activity-scoped LiveData keeps this value after this fragment is popped.
            viewModel.additionalInfoUrl.postValue(requireView().edit_url.text.toString())
            activity?.hideKeyboard()
            NavigatorUtils.navigateUp()
        }

        observe()
    }

    private fun observe() {
        // Bound to the view's lifecycle, so a recreated view registers one fresh observer instead
        // of stacking them.
        viewModel.additionalInfoUrl.observe(LifecycleOwner { viewLifecycleOwner.lifecycle }, Observer {
            requireView().edit_url.setText(it)
        })
    }

    companion object {
        const val ARG_CATEGORY = "category"
    }
}
