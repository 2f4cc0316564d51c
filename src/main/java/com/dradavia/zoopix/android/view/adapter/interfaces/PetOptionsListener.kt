/*
 * Callback receiving the clicked view together with the Pet whose options menu it concerns.
 */
package com.dradavia.zoopix.android.view.adapter.interfaces

import android.view.View
import com.dradavia.zoopix.android.model.Pet

interface PetOptionsListener {
    fun onPetOptionsMenuClick(view: View, pet: Pet)
}
