/*
 * Callback receiving the clicked view together with the Post whose options menu it concerns.
 */
package com.dradavia.zoopix.android.view.adapter.interfaces

import android.view.View
import com.dradavia.zoopix.android.model.Post

interface PostOptionsListener {
    fun onPostOptionsMenuClick(view: View, post: Post)
}
