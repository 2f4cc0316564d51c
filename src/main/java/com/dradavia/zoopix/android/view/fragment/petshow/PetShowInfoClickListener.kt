/*
 * Handles taps on the pet show info button by opening the pet show info screen from the given
 * activity.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.util.NavigatorUtils

internal class PetShowInfoClickListener(private val activity: AppCompatActivity, private val fragment: PetShowFeedFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        NavigatorUtils.navigateToPetShowInfo(activity)
    }
}
