/*
 * Holds one mutable boolean, agreedPromise, which must be given at construction.
 */
package com.dradavia.zoopix.android.network.api.request

class AgreePromiseRequest(var agreedPromise: Boolean)
