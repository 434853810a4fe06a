/*
 * Models every condition the agent can be in as a closed set of immutable values, so a `when` over
 * AgentState can be exhaustive without an else branch. Seven states carry the key provider kind
 * and key fingerprint, and the two error states carry only text.
 */
package com.zaltania.remoteassist.agent

import com.zaltania.remoteassist.identity.DeviceKeyProviderKind

sealed interface AgentState {
    data object InitializingIdentity : AgentState

    data class IdentityError(
        val message: String,
    ) : AgentState

    data class ReadyForEnrollment(
        val keyProvider: DeviceKeyProviderKind,
        val keyFingerprint: String,
    ) : AgentState

    data class SubmittingEnrollment(
        val trigger: EnrollmentTrigger,
        val keyProvider: DeviceKeyProviderKind,
        val keyFingerprint: String,
    ) : AgentState

    /**
     * pollAfterSeconds is a plain Int with no range check at this point.
     */
    data class AwaitingApproval(
        val requestId: String,
        val pollAfterSeconds: Int,
        val keyProvider: DeviceKeyProviderKind,
        val keyFingerprint: String,
    ) : AgentState

    data class AssignedOffline(
        val deviceId: String,
        val keyProvider: DeviceKeyProviderKind,
        val keyFingerprint: String,
    ) : AgentState

    data class Online(
        val deviceId: String,
        val keyProvider: DeviceKeyProviderKind,
        val keyFingerprint: String,
    ) : AgentState

    data class InSession(
        val deviceId: String,
        val sessionId: String,
        val keyProvider: DeviceKeyProviderKind,
        val keyFingerprint: String,
    ) : AgentState

    data class Revoked(
        val message: String,
        val keyProvider: DeviceKeyProviderKind,
        val keyFingerprint: String,
    ) : AgentState

    /**
     * Unlike IdentityError, Error adds a free-form stage label and a retryable flag.
     */
    data class Error(
        val stage: String,
        val message: String,
        val retryable: Boolean,
    ) : AgentState

    /**
     * Stopped, like InitializingIdentity, is a data object, so every reference is the same
     * instance and has a readable toString.
     */
    data object Stopped : AgentState
}
