/*
 * Reads the persisted enrollment from the service's state store within a suspend block that has a
 * CoroutineScope receiver, and hands it back as the block's result. create discards the scope
 * value and copies only the service reference into a new instance, and invoke runs that instance's
 * body once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zaltania.remoteassist.enrollment

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class InvalidateAssignedCredentialLoadLambda(
    private val service: EnrollmentService,
    completion: Continuation<Any?>,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<PersistedEnrollment>, Any?> {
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
        InvalidateAssignedCredentialLoadLambda(service, completion as Continuation<Any?>)
    /**
     * invoke returns whatever invokeSuspend returns, which here is the loaded PersistedEnrollment.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<PersistedEnrollment>): Any? =
        (create(p1, p2) as InvalidateAssignedCredentialLoadLambda).invokeSuspend(Result.success(Unit))
}
