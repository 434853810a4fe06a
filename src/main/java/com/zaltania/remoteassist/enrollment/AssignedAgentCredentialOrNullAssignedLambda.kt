/*
 * Loads the saved enrollment from the service's state store and returns it, typed as
 * PersistedEnrollment, as the result of a suspend block with a CoroutineScope receiver. Each
 * invoke builds a new instance through create, which ignores the scope argument and keeps only the
 * service and completion, then runs the body once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zaltania.remoteassist.enrollment

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class AssignedAgentCredentialOrNullAssignedLambda(
    private val service: EnrollmentService,
    completion: Continuation<Any?>,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<PersistedEnrollment>, Any?> {
    /**
     * Only state 0 has a body; any other value reaches the exception branch.
     */
    private var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                result.getOrThrow()
                service.stateStore.load()
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        AssignedAgentCredentialOrNullAssignedLambda(service, completion as Continuation<Any?>)
    override fun invoke(p1: CoroutineScope, p2: Continuation<PersistedEnrollment>): Any? =
        (create(p1, p2) as AssignedAgentCredentialOrNullAssignedLambda).invokeSuspend(Result.success(Unit))
}
