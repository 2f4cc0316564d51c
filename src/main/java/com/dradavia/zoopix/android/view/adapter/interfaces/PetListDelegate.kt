/*
 * Two callbacks: one receives a selected Pet, the other requests adding one.
 */
package com.dradavia.zoopix.android.view.adapter.interfaces

import com.dradavia.zoopix.android.model.Pet

interface PetListDelegate {
    fun onPetSelected(selectedPet: Pet)
    fun onAddPet()
}
