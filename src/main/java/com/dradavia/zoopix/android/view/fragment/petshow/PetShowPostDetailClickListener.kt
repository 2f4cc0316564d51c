/*
 * Adapts a Kotlin lambda to View.OnClickListener by passing each clicked view straight to it.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View

class PetShowPostDetailClickListener(private val function: (v: View)->Unit) : View.OnClickListener {

    override fun onClick(v: View) {
        function(v)
    }
}
