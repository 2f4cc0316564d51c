/*
 * Holds the overall form verdict and a nullable per-field FieldValidation for five business
 * fields.
 */
package com.dradavia.zoopix.android.network.api.response

class BusinessValidationResponse(
    var isFormValid: Boolean,
    var name: FieldValidation?,
    var username: FieldValidation?,
    var businessURL: FieldValidation?,
    var businessDescription: FieldValidation?,
    var businessType: FieldValidation?
)
