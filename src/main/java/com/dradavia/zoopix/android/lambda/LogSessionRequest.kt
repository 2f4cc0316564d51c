/*
 * Holds one session analytics record: a user id, start and end strings and a device id, with the
 * platform fixed and the analytic type preset to the session value.
 */
package com.dradavia.zoopix.android.lambda

import com.dradavia.zoopix.android.util.AWSLambdaUtil

class LogSessionRequest {
    var userId: Int? = null
    var startAt: String? = null
    var endAt: String? = null
    val platform = "android"
    var analyticType = AWSLambdaUtil.AnalyticType.Session.value
    var deviceId: String? = null
}
