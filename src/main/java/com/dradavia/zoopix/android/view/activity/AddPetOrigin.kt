/*
 * An enum with three constants: SignUp, AddPet and EditPet.
 */
package com.dradavia.zoopix.android.view.activity

enum class AddPetOrigin {
    SignUp,
    AddPet,
    EditPet
}
