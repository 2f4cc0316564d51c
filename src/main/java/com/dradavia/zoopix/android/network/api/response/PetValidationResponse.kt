/*
 * Holds an overall validity flag plus nullable FieldValidation results for four fields.
 */
package com.dradavia.zoopix.android.network.api.response

class PetValidationResponse(
    var isFormValid: Boolean,
    var name: FieldValidation?,
    var username: FieldValidation?,
    var species: FieldValidation?,
    var breed: FieldValidation?
)
