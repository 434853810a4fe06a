package com.zaltania.remoteassist.enrollment

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Suspended state for hasPendingRevokedIdentityRotation. It keeps a single local across
 * resumptions.
 */
internal class HasPendingRevokedIdentityRotationContinuation(
    private val service: EnrollmentService,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var local0: Any? = null
    var label = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // flags the call as a resumption for the service's state machine
        this.label = this.label or Int.MIN_VALUE
        return service.hasPendingRevokedIdentityRotation(this)
    }
}
