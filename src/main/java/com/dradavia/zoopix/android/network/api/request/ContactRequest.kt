/*
 * Wraps a list of Contact objects in one mutable property.
 */
package com.dradavia.zoopix.android.network.api.request

import com.dradavia.zoopix.android.model.Contact

class ContactRequest(var contacts: List<Contact>)
