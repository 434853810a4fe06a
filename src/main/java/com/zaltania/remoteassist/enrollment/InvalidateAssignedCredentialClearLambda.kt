/*
 * Clears the service's state store inside a suspend block with a CoroutineScope receiver and
 * completes with Unit. invoke creates a fresh instance through create and starts it with a Unit
 * success, so getOrThrow has nothing to rethrow on that path and the clear runs at once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zaltania.remoteassist.enrollment

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class InvalidateAssignedCredentialClearLambda(
    private val service: EnrollmentService,
    completion: Continuation<Any?>,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                result.getOrThrow()
                service.stateStore.clear()
                // The block's declared result type is Unit, so Unit is returned whatever clear
                // yields.
                Unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        InvalidateAssignedCredentialClearLambda(service, completion as Continuation<Any?>)
    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? =
        (create(p1, p2) as InvalidateAssignedCredentialClearLambda).invokeSuspend(Result.success(Unit))
}
