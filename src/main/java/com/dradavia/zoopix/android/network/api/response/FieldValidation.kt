/*
 * Reports whether one field is valid and lists its error strings.
 */
package com.dradavia.zoopix.android.network.api.response

class FieldValidation(var isValid: Boolean, var errors: ArrayList<String>)
