/*
 * Holds one integer pet id that can be reassigned after construction.
 */
package com.dradavia.zoopix.android.network.api.request

class SwitchPetRequest(var petId: Int)
