/*
 * Wraps a list of Contact entries in DataResponse without any pagination.
 */
package com.dradavia.zoopix.android.network.api.response

import com.dradavia.zoopix.android.model.Contact

class ContactResponse(data: List<Contact>) : DataResponse<List<Contact>>(data)
