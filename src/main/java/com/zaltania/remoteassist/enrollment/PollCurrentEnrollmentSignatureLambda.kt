/*
 * Signs the given proof bytes with the device key provider and returns the signature bytes as the
 * result of a suspend block with a CoroutineScope receiver. The proof array is held by reference,
 * so any change the caller makes to it before the block runs is what gets signed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zaltania.remoteassist.enrollment

import com.zaltania.remoteassist.identity.DeviceKeyProvider
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class PollCurrentEnrollmentSignatureLambda(
    private val provider: DeviceKeyProvider,
    private val proof: ByteArray,
    completion: Continuation<Any?>,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<ByteArray>, Any?> {
    private var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                result.getOrThrow()
                provider.sign(proof)
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    /**
     * The new instance shares the same proof array, not a copy.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        PollCurrentEnrollmentSignatureLambda(provider, proof, completion as Continuation<Any?>)
    override fun invoke(p1: CoroutineScope, p2: Continuation<ByteArray>): Any? =
        (create(p1, p2) as PollCurrentEnrollmentSignatureLambda).invokeSuspend(Result.success(Unit))
}
