package com.dradavia.zoopix.android.view.viewmodel

/**
 * The trailing slash lets a file name be appended directly to form the upload key.
 */
const val S3_UPLOAD_DIRECTORY = "public/uploads/"
private const val SOCKET_TIMEOUT = 60000
