/*
 * Builds a PEM certificate signing request through the service's CSR builder, from the device key
 * provider and a common name derived from the identity's fingerprint, and returns the PEM string
 * as the block's result. invoke creates a fresh instance through create and runs the body once
 * with a Unit success.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zaltania.remoteassist.enrollment

import com.zaltania.remoteassist.identity.DeviceKeyIdentity
import com.zaltania.remoteassist.identity.DeviceKeyProvider
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class RequestEnrollmentCsrLambda(
    private val service: EnrollmentService,
    private val provider: DeviceKeyProvider,
    private val identity: DeviceKeyIdentity,
    completion: Continuation<Any?>,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<String>, Any?> {
    private var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                result.getOrThrow()
                service.csrBuilder.buildPem(
                    provider = provider,
                    commonName = "remoteassist-" + identity.fingerprint.removePrefix("sha256:").take(24),
                )
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        RequestEnrollmentCsrLambda(service, provider, identity, completion as Continuation<Any?>)
    override fun invoke(p1: CoroutineScope, p2: Continuation<String>): Any? =
        (create(p1, p2) as RequestEnrollmentCsrLambda).invokeSuspend(Result.success(Unit))
}
