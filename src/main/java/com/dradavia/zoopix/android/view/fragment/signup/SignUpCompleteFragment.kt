/*
 * Shows the screen that follows a finished sign-up, with the current pet's username and avatar,
 * and then leads to the main feed. onViewCreated reads the current pet, sets the first-pet flag,
 * fills the views and wires both the next and close buttons to goToFeed. goToFeed starts
 * MainActivity with sign-up origin and the explore flag, then finishes the hosting activity. As a
 * MainActivity.OnBackPressedListener, doBack only finishes the activity.
 */
package com.dradavia.zoopix.android.view.fragment.signup

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.AddPetOrigin
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import org.jetbrains.anko.intentFor

class SignUpCompleteFragment: ZoopixFragment(), MainActivity.OnBackPressedListener {

    override fun getContentName() = "welcome_modal"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_sign_up_complete, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let {
            // When no current pet is stored, this block is skipped. The views stay unfilled, the
            // buttons get no listeners, and the first-pet flag is not written.
            UserUtils.getCurrentPet(it)?.let { pet ->
                UserUtils.putFirstPet(it, true)

                // Formats pet.username into the at_text string resource as its argument.
                requireView().findViewById<TextView>(R.id.txt_username).text = getString(R.string.at_text, pet.username)
                ImageUtils.loadAvatarWithThumb(it, pet.avatar, requireView().findViewById<ImageView>(R.id.img_avatar))

                // The next and close buttons behave the same way: both call goToFeed.
                requireView().findViewById<ConstraintLayout>(R.id.btn_next).setOnClickListener(object:View.OnClickListener{
                    override fun onClick(p0: View?) {
                        goToFeed()
                    }
                })
                requireView().findViewById<ImageView>(R.id.btn_close).setOnClickListener(object:View.OnClickListener{
                    override fun onClick(p0: View?) {
                        goToFeed()
                    }
                })
            }
        }

    }

    /**
     * Back finishes the host activity without starting MainActivity, unlike the two buttons.
     */
    override fun doBack() {
        activity?.finish()
    }

    fun goToFeed(){
        context?.let {
            // The extras pass the SignUp enum name as a string under "origin" and true under
            // "OPEN_EXPLORE".
            val intent = it.intentFor<MainActivity>("origin" to AddPetOrigin.SignUp.name, "OPEN_EXPLORE" to true)
            // CLEAR_TOP removes any activities above an existing MainActivity in the target task.
            // NEW_TASK is needed when starting from a non-activity context.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            it.startActivity(intent)

            // The hosting activity is also finished, so the sign-up screens do not stay behind the
            // feed.
            activity?.finish()
        }
    }
}
