/*
 * Enrolls the device and keeps its enrollment state in step with the agent runtime. Enrollment
 * signs a server challenge with the device key, then submits a CSR and hardware inventory. The
 * request is saved as Pending, polled until approval, and the approved chain is saved as Assigned
 * and turned into a TLS client credential. EnrollmentStateStore holds the Pending or Assigned
 * record that every entry point reads back, and each state change is reported to AgentRuntime.
 * requestMutex serializes submission and credential invalidation, while pollMutex serializes
 * polling. Rotation of a revoked identity is prepared before a new enrollment or a restore goes
 * ahead.
 */
package com.zaltania.remoteassist.enrollment

import com.zaltania.remoteassist.agent.AgentRuntime
import com.zaltania.remoteassist.agent.AgentState
import com.zaltania.remoteassist.agent.EnrollmentTrigger
import com.zaltania.remoteassist.contracts.ChallengeProof
import com.zaltania.remoteassist.contracts.ChallengeRequestDto
import com.zaltania.remoteassist.contracts.DeviceStateDto
import com.zaltania.remoteassist.contracts.EnrollmentApi
import com.zaltania.remoteassist.contracts.EnrollmentRequestDto
import com.zaltania.remoteassist.contracts.EnrollmentResultDto
import com.zaltania.remoteassist.contracts.SignedChallengeDto
import com.zaltania.remoteassist.identity.DeviceKeyProvider
import com.zaltania.remoteassist.identity.DeviceKeyProviderException
import com.zaltania.remoteassist.identity.Pkcs10CsrBuilder
import com.zaltania.remoteassist.identity.TlsClientCredential
import com.zaltania.remoteassist.inventory.HardwareInventoryProvider

import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class EnrollmentService(
    private val runtime: AgentRuntime,
    private val api: EnrollmentApi,
    private val hardwareInventory: HardwareInventoryProvider,
    internal val csrBuilder: Pkcs10CsrBuilder,
    internal val stateStore: EnrollmentStateStore,
    private val agentVersion: String,
    private val revokedIdentityRotation: RevokedIdentityRotation = NoOpRevokedIdentityRotation,
) {
    /**
     * Used with tryLock by requestEnrollment, which does not wait, and with withLock by
     * invalidateAssignedCredential, which waits. So invalidation cannot clear the store halfway
     * through a submission, and a request made during invalidation returns AlreadyRunning.
     */
    private val requestMutex = Mutex()
    /**
     * Only serializes pollCurrentEnrollment calls with each other; it does not exclude
     * requestEnrollment.
     */
    private val pollMutex = Mutex()

    /**
     * If the rotation journal cannot be read, the error is reported as non-retryable and the
     * answer is false, so callers carry on as if no rotation were pending.
     */
    suspend fun hasPendingRevokedIdentityRotation(): Boolean =
        runCatching { revokedIdentityRotation.isRequired() }
            .getOrElse { failure ->
                runtime.fail("revoked-identity-journal", failure, retryable = false)
                false
            }

    /**
     * Reports its outcome instead of throwing. AlreadyRunning comes back when the lock is held or
     * a Pending or Assigned record exists, ExplicitActionRequired comes from rotation, and
     * otherwise Submitted or Failed.
     */
    suspend fun requestEnrollment(trigger: EnrollmentTrigger): EnrollmentDispatchResult {
        // A concurrent request is reported instead of waiting for the running one.
        if (!requestMutex.tryLock()) return EnrollmentDispatchResult.AlreadyRunning
        // The early return above comes before this try, so the finally unlocks only a lock this
        // call actually acquired.
        return try {
            // Rotation preparation sits inside the try, so an exception from it becomes a
            // retryable "enrollment" failure.
            when (
                val rotation = revokedIdentityRotation.prepareForEnrollment(trigger)
            ) {
                // NotRequired and Rotated both continue into the normal enrollment flow.
                IdentityRotationPreparation.NotRequired,
                is IdentityRotationPreparation.Rotated -> Unit
                is IdentityRotationPreparation.ExplicitActionRequired ->
                    return EnrollmentDispatchResult.ExplicitActionRequired(rotation.message)
            }
            // The persisted enrollment is read before anything new is submitted.
            val existing = withContext(Dispatchers.IO) {
                stateStore.load()
            }
            // A saved pending request is announced again instead of being resubmitted. Identity is
            // prepared before enrollmentPending, the same order restorePendingForPoll uses.
            if (existing is PersistedEnrollment.Pending) {
                runtime.prepareIdentity()
                runtime.enrollmentPending(existing.requestId, existing.pollAfterSeconds)
                return EnrollmentDispatchResult.AlreadyRunning
            }
            // restorePersistedState re-prepares rotation with RESUME and rebuilds the credential.
            // Its result is ignored, so AlreadyRunning is returned even when restoring fails.
            if (existing is PersistedEnrollment.Assigned) {
                restorePersistedState()
                return EnrollmentDispatchResult.AlreadyRunning
            }

            val provider = runtime.prepareIdentity()
            val identity = withContext(Dispatchers.IO) {
                provider.identity()
            }
            // The runtime hears that enrollment started only after the identity has loaded.
            runtime.enrollmentStarted(trigger)
            val challenge = api.createChallenge(
                ChallengeRequestDto(keyFingerprint = identity.fingerprint),
            )
            // A nonce that is not valid Base64, or that decodes to fewer than 16 bytes, throws
            // IllegalArgumentException. The catch below turns that into Failed.
            require(Base64.getDecoder().decode(challenge.nonce).size >= 16) {
                "Enrollment challenge nonce is too short"
            }
            // The proof covers the challenge id and the nonce exactly as the server sent it, in
            // Base64 text, not the decoded bytes.
            val signaturePayload = ChallengeProof.payload(
                challengeId = challenge.challengeId,
                nonceBase64 = challenge.nonce,
            )
            // Errors from signing, CSR building and inventory collection pass through
            // sanitizedEnrollmentFailure tagged "enroll" before they reach the catch.
            val signature = withContext(Dispatchers.IO) {
                runCatching { provider.sign(signaturePayload) }
                    .getOrElse { throw it.sanitizedEnrollmentFailure("enroll") }
            }
            val csr = withContext(Dispatchers.IO) {
                runCatching {
                    // With a fingerprint "sha256:" followed by 64 hex characters, the name is
                    // "remoteassist-" plus the first 24 of those characters. A fingerprint without
                    // the prefix is cut the same way, and a shorter one is used whole.
                    csrBuilder.buildPem(
                        provider = provider,
                        commonName = "remoteassist-" + identity.fingerprint.removePrefix("sha256:").take(24),
                    )
                }.getOrElse { throw it.sanitizedEnrollmentFailure("enroll") }
            }
            val hardware = withContext(Dispatchers.IO) {
                runCatching { hardwareInventory.collect() }
                    .getOrElse { throw it.sanitizedEnrollmentFailure("enroll") }
            }
            // The public key (SPKI) and the signature are sent as Base64 text, and the key
            // provider by its wire name.
            val accepted = api.createEnrollmentRequest(
                EnrollmentRequestDto(
                    challengeId = challenge.challengeId,
                    publicKey = Base64.getEncoder().encodeToString(identity.publicKeySpki),
                    csr = csr,
                    signature = Base64.getEncoder().encodeToString(signature),
                    keyProvider = identity.provider.wireName,
                    keyFingerprint = identity.fingerprint,
                    hardware = hardware,
                    agentVersion = agentVersion,
                ),
            )
            // Pending is saved before the runtime is notified. A later call then finds the record
            // and resumes it instead of enrolling again.
            withContext(Dispatchers.IO) {
                stateStore.savePending(PersistedEnrollment.Pending(accepted.requestId, accepted.pollAfterSeconds))
            }
            runtime.enrollmentPending(accepted.requestId, accepted.pollAfterSeconds)
            EnrollmentDispatchResult.Submitted(accepted.requestId, accepted.pollAfterSeconds)
        } catch (failure: Throwable) {
            // Every throwable here is reported as retryable. The Failed text falls back to the
            // class simple name when there is no message.
            runtime.fail("enrollment", failure, retryable = true)
            EnrollmentDispatchResult.Failed(failure.message ?: failure.javaClass.simpleName)
        } finally {
            requestMutex.unlock()
        }
    }

    /**
     * Returns null when nothing is pending, the identity cannot be restored, or polling fails.
     * Otherwise it returns the server result, whatever its state.
     */
    suspend fun pollCurrentEnrollment(): EnrollmentResultDto? = pollMutex.withLock {
        val current = try {
            restorePendingForPoll() ?: return@withLock null
        } catch (failure: DeviceKeyProviderException) {
            runtime.fail("enrollment-identity", failure, retryable = false)
            return@withLock null
        }
        try {
            val provider = runtime.prepareIdentity()
            // The result challenge is tied to this requestId and signed with the same device key
            // that enrolled.
            val challenge = api.createResultChallenge(current.requestId)
            require(Base64.getDecoder().decode(challenge.nonce).size >= 16) {
                "Enrollment result nonce is too short"
            }
            val payload = ChallengeProof.payload(challenge.challengeId, challenge.nonce)
            val signature = withContext(Dispatchers.IO) {
                runCatching { provider.sign(payload) }
                    .getOrElse { throw it.sanitizedEnrollmentFailure("result") }
            }
            val result = api.getEnrollmentResult(
                current.requestId,
                SignedChallengeDto(
                    challengeId = challenge.challengeId,
                    signature = Base64.getEncoder().encodeToString(signature),
                ),
            )
            // A result for a different request is rejected before its state is acted on.
            require(result.requestId == current.requestId) { "Enrollment result requestId mismatch" }
            when (result.state) {
                DeviceStateDto.ASSIGNED_OFFLINE -> persistApprovedResult(provider, result)
                // Clearing the store lets the next requestEnrollment start fresh instead of
                // returning AlreadyRunning. The result is still returned after the non-retryable
                // failure report.
                DeviceStateDto.REJECTED,
                DeviceStateDto.REVOKED -> {
                    withContext(Dispatchers.IO) { stateStore.clear() }
                    runtime.fail(
                        "enrollment-result",
                        IllegalStateException(result.reason ?: result.state.name),
                        retryable = false,
                    )
                }
                else -> Unit
            }
            result
        } catch (failure: Throwable) {
            runtime.fail("enrollment-result", failure, retryable = true)
            null
        }
    }

    /**
     * Announces the saved enrollment to the runtime again and returns it. Returns null when there
     * is none, when explicit action is required, or on failure.
     */
    suspend fun restorePersistedState(): PersistedEnrollment? {
        when (
            val rotation = try {
                revokedIdentityRotation.prepareForEnrollment(EnrollmentTrigger.RESUME)
            } catch (failure: Throwable) {
                runtime.fail("restore-identity-rotation", failure, retryable = false)
                return null
            }
        ) {
            IdentityRotationPreparation.NotRequired,
            is IdentityRotationPreparation.Rotated -> Unit
            is IdentityRotationPreparation.ExplicitActionRequired -> return null
        }
        // The load happens outside the try, so a store exception reaches the caller instead of
        // runtime.fail.
        val enrollment = withContext(Dispatchers.IO) {
            stateStore.load()
        } ?: return null
        try {
            val provider = runtime.prepareIdentity()
            when (enrollment) {
                is PersistedEnrollment.Pending -> {
                    runtime.enrollmentPending(enrollment.requestId, enrollment.pollAfterSeconds)
                    return enrollment
                }
                is PersistedEnrollment.Assigned -> {
                    // The credential is built only to check that the saved chain works with the
                    // current key. Its value is dropped before approval is reported.
                    withContext(Dispatchers.IO) {
                        runCatching {
                            provider.createTlsClientCredential(
                                certificateChainPem = enrollment.certificateChainPem,
                                brokerCaPem = enrollment.brokerCaPem,
                            )
                        }.getOrElse { throw it.sanitizedEnrollmentFailure("restore") }
                    }
                    runtime.enrollmentApproved(enrollment.deviceId)
                    return enrollment
                }
            }
        } catch (failure: Throwable) {
            runtime.fail("restore-enrollment", failure, retryable = false)
            return null
        }
    }

    /**
     * Only DeviceKeyProviderException is turned into null; a load failure or any other exception
     * reaches the caller.
     */
    suspend fun tlsCredentialOrNull(): TlsClientCredential? {
        return try {
            val assigned = withContext(Dispatchers.IO) {
                stateStore.load()
            } as? PersistedEnrollment.Assigned ?: return null
            val provider = runtime.prepareIdentity()
            withContext(Dispatchers.IO) {
                runCatching {
                    provider.createTlsClientCredential(
                        certificateChainPem = assigned.certificateChainPem,
                        brokerCaPem = assigned.brokerCaPem,
                    )
                }.getOrElse { throw it.sanitizedEnrollmentFailure("tls") }
            }
        } catch (failure: DeviceKeyProviderException) {
            runtime.fail("tls-identity", failure, retryable = false)
            null
        }
    }

    /**
     * Same lookup as tlsCredentialOrNull, but the credential is paired with the saved requestId
     * and deviceId.
     */
    suspend fun assignedAgentCredentialOrNull(): AssignedAgentCredential? = try {
        val assigned = withContext(Dispatchers.IO) {
            stateStore.load()
        } as? PersistedEnrollment.Assigned
        if (assigned == null) {
            null
        } else {
            val provider = runtime.prepareIdentity()
            AssignedAgentCredential(
                requestId = assigned.requestId,
                deviceId = assigned.deviceId,
                credential = withContext(Dispatchers.IO) {
                    runCatching {
                        provider.createTlsClientCredential(
                            certificateChainPem = assigned.certificateChainPem,
                            brokerCaPem = assigned.brokerCaPem,
                        )
                    }.getOrElse { throw it.sanitizedEnrollmentFailure("transport") }
                },
            )
        }
    } catch (failure: DeviceKeyProviderException) {
        runtime.fail("assigned-identity", failure, retryable = false)
        null
    }

    /**
     * Waits for any running requestEnrollment. Rotation is marked before the store is cleared, so
     * a failed clear still leaves rotation flagged. credentialRevoked is reported even when
     * nothing was assigned.
     */
    suspend fun invalidateAssignedCredential(reason: String): Unit = requestMutex.withLock {
        val assigned = withContext(Dispatchers.IO) {
            stateStore.load()
        } as? PersistedEnrollment.Assigned
        if (assigned != null) {
            revokedIdentityRotation.markRequired(reason)
            withContext(Dispatchers.IO) { stateStore.clear() }
        }
        runtime.credentialRevoked(reason)
    }

    /**
     * The in-memory AwaitingApproval state wins; a saved Pending record is used only when the
     * runtime is in another state. Null comes back if the runtime still is not AwaitingApproval
     * after enrollmentPending.
     */
    private suspend fun restorePendingForPoll(): AgentState.AwaitingApproval? {
        val current = runtime.state.value
        if (current is AgentState.AwaitingApproval) return current
        val pending = withContext(Dispatchers.IO) {
            stateStore.load()
        } as? PersistedEnrollment.Pending ?: return null
        runtime.prepareIdentity()
        runtime.enrollmentPending(pending.requestId, pending.pollAfterSeconds)
        return runtime.state.value as? AgentState.AwaitingApproval
    }

    private suspend fun persistApprovedResult(
        provider: DeviceKeyProvider,
        result: EnrollmentResultDto,
    ) {
        // A missing deviceId, empty chain or missing broker CA throws IllegalArgumentException.
        // pollCurrentEnrollment reports it as retryable and keeps the Pending record.
        val deviceId = result.deviceId
            ?: throw IllegalArgumentException("Approved enrollment has no deviceId")
        require(result.certificateChainPem.isNotEmpty()) {
            "Approved enrollment has no certificate"
        }
        val brokerCaPem = result.brokerCaPem
            ?: throw IllegalArgumentException("Approved enrollment has no broker CA")
        val assigned = PersistedEnrollment.Assigned(
            result.requestId,
            deviceId,
            result.certificateChainPem,
            brokerCaPem,
        )

        // The credential is built before saveAssigned, so a chain that does not match the key
        // is never persisted as assigned.
        withContext(Dispatchers.IO) {
            // saveAssigned is inside the same runCatching, so a store error is also passed through
            // sanitizedEnrollmentFailure tagged "store".
            runCatching {
                provider.createTlsClientCredential(
                    certificateChainPem = assigned.certificateChainPem,
                    brokerCaPem = assigned.brokerCaPem,
                )
                stateStore.saveAssigned(assigned)
            }.getOrElse { throw it.sanitizedEnrollmentFailure("store") }
        }
        // Approval is reported only after the Assigned record has been saved.
        runtime.enrollmentApproved(deviceId)
    }
}
