/*
 * Builds a TLS client credential from the assigned enrollment's certificate chain and broker CA
 * PEM, then saves that assignment to the service's state store, completing with Unit. Because the
 * credential call comes first, an exception from it stops the block before saveAssigned runs, and
 * nothing is written.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zaltania.remoteassist.enrollment

import com.zaltania.remoteassist.identity.DeviceKeyProvider
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class PersistApprovedResultSaveLambda(
    private val provider: DeviceKeyProvider,
    private val assigned: PersistedEnrollment.Assigned,
    private val service: EnrollmentService,
    completion: Continuation<Any?>,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                // The returned credential is dropped; only an exception from this call changes the
                // outcome.
                provider.createTlsClientCredential(assigned.certificateChainPem, assigned.brokerCaPem)
                service.stateStore.saveAssigned(assigned)
                return Unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        PersistApprovedResultSaveLambda(provider, assigned, service, completion as Continuation<Any?>)
    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? =
        (create(p1, p2) as PersistApprovedResultSaveLambda).invokeSuspend(Result.success(Unit))
}
