/*
 * Saves a pending enrollment record, built from the accepted response's request id and poll-after
 * seconds, to the service's state store, and completes with Unit. It runs as a suspend block with
 * a CoroutineScope receiver; invoke builds a new instance through create, which keeps the service
 * and accepted values, and starts it with a Unit success.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zaltania.remoteassist.enrollment

import com.zaltania.remoteassist.contracts.EnrollmentAcceptedDto
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class RequestEnrollmentSaveLambda(
    private val service: EnrollmentService,
    private val accepted: EnrollmentAcceptedDto,
    completion: Continuation<Any?>,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                service.stateStore.savePending(
                    PersistedEnrollment.Pending(
                        requestId = accepted.requestId,
                        pollAfterSeconds = accepted.pollAfterSeconds,
                    ),
                )
                // Unit is returned only after savePending completes; if savePending throws, the
                // exception leaves invokeSuspend and reaches the caller of invoke directly.
                return Unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        RequestEnrollmentSaveLambda(service, accepted, completion as Continuation<Any?>)
    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? =
        (create(p1, p2) as RequestEnrollmentSaveLambda).invokeSuspend(Result.success(Unit))
}
