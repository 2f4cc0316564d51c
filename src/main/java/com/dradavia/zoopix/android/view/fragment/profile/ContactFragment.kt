/*
 * Shows a profile's name and business contact details (website, email, phone) and turns each
 * filled-in detail into a tappable row that opens a browser, an email composer or the dialer.
 * onCreate fetches the ProfileViewModel, onCreateView inflates the layout, and onViewCreated then
 * subscribes, so the view exists before the observer reads it. Each profile the LiveData emits
 * rewrites the text fields. For every detail, the side button is shown when the value is non-blank
 * and hidden when it is null or blank.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel
import org.jetbrains.anko.support.v4.email

open class ContactFragment : ZoopixFragment()
{
    override fun getShouldTrackContentViewOnResume() : Boolean {
        return false
    }

    override fun getContentName() : String {
        return "about_us"
    }

    /**
     * Set only in onCreate and only when an activity is attached; observe() reads it and assumes
     * it was set.
     */
    protected lateinit var profileViewModel : ProfileViewModel

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        activity?.let {
            // Scoping to the activity gives this fragment the same ViewModel instance as the
            // activity and its other fragments, so they all see one profile.
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_contact, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        observe()
    }

    fun observe()
    {
        // The LifecycleOwner lambda hands over the view's lifecycle, so updates stop when the view
        // is destroyed and resume for a new view. A null profile is ignored, which leaves the last
        // content in place.
        profileViewModel.profile.observe(LifecycleOwner { viewLifecycleOwner.lifecycle }, Observer {
            it?.also { profile ->
            val txtName = view!!.findViewById<TextView>(R.id.txt_name)
            txtName.text = profile.name

            // A null URL and a blank one, such as "   ", both end in the hidden button branch.
            profile.businessURL?.also { bu ->
                if(!bu.isBlank()){
                    val txtUrl = view!!.findViewById<TextView>(R.id.txt_url)
                    txtUrl.text = bu
                    view!!.findViewById<ImageButton>(R.id.btn_url).visible()

                    val urlContainer = view!!.findViewById<RelativeLayout>(R.id.url_container)
                    urlContainer.setOnClickListener {
                        // Addresses without a scheme get "http://" so the browser can open them
                        val url = if(!bu.startsWith("http://") && !bu.startsWith("https://"))
                            "http://$bu" else bu
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    }
                }else{
                    view!!.findViewById<ImageButton>(R.id.btn_url).gone()
                }
            } ?: run {
                view!!.findViewById<ImageButton>(R.id.btn_url).gone()
            }

            profile.businessEmail?.also { be ->
                if(!be.isBlank()){
                    val txtEmail = view!!.findViewById<TextView>(R.id.txt_email)
                    txtEmail.text = be
                    view!!.findViewById<ImageButton>(R.id.btn_email).visible()

                    val emailContainer = view!!.findViewById<RelativeLayout>(R.id.email_container)
                    emailContainer.setOnClickListener {
                        // Uses Anko's email helper, passing the address and the R.string.contact
                        // text as the other argument.
                        email(be, getString(R.string.contact))
                    }
                }else{
                    view!!.findViewById<ImageButton>(R.id.btn_email).gone()
                }
            } ?: run {
                view!!.findViewById<ImageButton>(R.id.btn_email).gone()
            }

            profile.businessPhoneNumber?.also { bp ->
                if(!bp.isBlank()){
                    val txtPhoneNumber = view!!.findViewById<TextView>(R.id.txt_phone_number)
                    txtPhoneNumber.text = bp
                    view!!.findViewById<ImageButton>(R.id.btn_number).visible()

                    val numberContainer = view!!.findViewById<RelativeLayout>(R.id.number_container)
                    numberContainer.setOnClickListener {
                        // ACTION_DIAL only fills in the dialer and does not place the call. The
                        // stored string is inserted after "tel:" unchanged.
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$bp"))
                        startActivity(intent)
                    }
                }else{
                    view!!.findViewById<ImageButton>(R.id.btn_number).gone()
                }
            } ?: run {
                view!!.findViewById<ImageButton>(R.id.btn_number).gone()
            }
        }
        })
    }

    companion object {
        /**
         * Lets Java callers write ContactFragment.newInstance() without going through Companion.
         * The fragment is created with no arguments bundle.
         */
        @JvmStatic
        fun newInstance() = ContactFragment()
    }
}
