/*
 * Clears the service's state store from a suspend block with a CoroutineScope receiver and
 * finishes with Unit. Every invoke creates a new instance through create, starts it with a
 * successful Unit result, and returns what invokeSuspend returns.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zaltania.remoteassist.enrollment

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class PollCurrentEnrollmentClearLambda(
    private val service: EnrollmentService,
    completion: Continuation<Any?>,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                // A failure passed in as the resume value is rethrown here, before the store is
                // touched.
                result.getOrThrow()
                service.stateStore.clear()
                Unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        PollCurrentEnrollmentClearLambda(service, completion as Continuation<Any?>)
    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? =
        (create(p1, p2) as PollCurrentEnrollmentClearLambda).invokeSuspend(Result.success(Unit))
}
