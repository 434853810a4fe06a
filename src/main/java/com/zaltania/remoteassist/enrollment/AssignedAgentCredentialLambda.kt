/*
 * Asks the device key provider for a TLS client credential built from the assigned enrollment's
 * certificate chain PEM and broker CA PEM, and returns that credential as the result of a suspend
 * block with a CoroutineScope receiver. Each invoke makes a fresh instance through create and
 * starts it with a successful Unit result, so no state carries over between calls.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zaltania.remoteassist.enrollment

import com.zaltania.remoteassist.identity.DeviceKeyProvider
import com.zaltania.remoteassist.identity.TlsClientCredential
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class AssignedAgentCredentialLambda(
    private val provider: DeviceKeyProvider,
    private val assigned: PersistedEnrollment.Assigned,
    completion: Continuation<Any?>,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<TlsClientCredential>, Any?> {
    private var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                // Rethrows a failure handed in as the resume value; the Unit success passed by
                // invoke goes straight through.
                result.getOrThrow()
                provider.createTlsClientCredential(assigned.certificateChainPem, assigned.brokerCaPem)
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        AssignedAgentCredentialLambda(provider, assigned, completion as Continuation<Any?>)
    override fun invoke(p1: CoroutineScope, p2: Continuation<TlsClientCredential>): Any? =
        (create(p1, p2) as AssignedAgentCredentialLambda).invokeSuspend(Result.success(Unit))
}
