package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.NavigatorUtils

internal class ProfileClickListener(val activity: FragmentActivity, val post: Post, val parent: ObserveLambda) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // The safe cast passes null for a non-AppCompat activity instead of throwing.
        NavigatorUtils.navigateToProfile(this.activity as? AppCompatActivity, this.post)
    }


}
