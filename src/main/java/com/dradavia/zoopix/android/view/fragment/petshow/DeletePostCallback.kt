/*
 * Starts post deletion: it holds the activity, fragment and post that the background and UI steps
 * read back through their outer references.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post
import org.jetbrains.anko.doAsync

internal class DeletePostCallback(val context: AppCompatActivity, val fragment: PetShowHistoryPostDetailFragment, val post: Post) : () -> Unit {
        override fun invoke() {
            fragment.doAsync(null, DeletePostBackgroundAction(this))
        }
    }
