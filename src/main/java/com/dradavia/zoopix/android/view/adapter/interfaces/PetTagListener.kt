/*
 * Callback receiving the Pet whose tag was clicked.
 */
package com.dradavia.zoopix.android.view.adapter.interfaces

import com.dradavia.zoopix.android.model.Pet

interface PetTagListener {
    fun onClickPet(pet: Pet)
}
