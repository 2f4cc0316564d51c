/*
 * Declares server error code strings as compile-time constants, so their values are inlined where
 * used, and JvmName makes Java callers reach them as static members of ApiErrorKt.
 */
@file:JvmName("ApiErrorKt")

package com.dradavia.zoopix.android.network.api.response

/**
 * Error codes returned by the Zoopix server.
 */
const val errorRequesterPetIdHeaderMissing = "requester_petid_header_missing"
const val errorRequesterPetIdNotValid = "requester_petid_not_valid"
const val errorInvalidToken = "invalid_token"
const val errorUserNotFound = "user_not_found"
const val errorFacebookUserDoesNotExist = "auth_facebook_user_does_not_exist"
const val errorGoogleUserDoesNotExist = "auth_google_user_does_not_exist"
