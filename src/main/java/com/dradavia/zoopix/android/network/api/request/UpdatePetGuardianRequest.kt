/*
 * Holds one name string, which may be null and can be reassigned.
 */
package com.dradavia.zoopix.android.network.api.request

class UpdatePetGuardianRequest(var name: String?)
