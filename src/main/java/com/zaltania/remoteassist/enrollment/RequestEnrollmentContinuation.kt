package com.zaltania.remoteassist.enrollment

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Suspended state for requestEnrollment. It keeps five locals between suspension points.
 */
internal class RequestEnrollmentContinuation(
    private val service: EnrollmentService,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var local0: Any? = null
    var local1: Any? = null
    var local2: Any? = null
    var local3: Any? = null
    var local4: Any? = null
    var label = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // flags the call as a resumption for the service's state machine
        this.label = this.label or Int.MIN_VALUE
        // The argument is null on this path. The call relies on the flagged label and the stored
        // result.
        return service.requestEnrollment(null, this)
    }
}
