/*
 * Sealed, so a `when` over AgentEvent can be exhaustive; Start and Stop carry no data, while the
 * other cases carry the device, session, enrollment-request or key identifiers of the transition
 * they report.
 */
package com.zaltania.remoteassist.agent

import com.zaltania.remoteassist.identity.DeviceKeyProviderKind

/**
 * Explicit control-plane lifecycle events.
 */
sealed interface AgentEvent {
    data object Start : AgentEvent
    data object Stop : AgentEvent
    data class Connected(val deviceId: String) : AgentEvent
    data class Disconnected(val deviceId: String) : AgentEvent
    data class EnrollmentStarted(val trigger: EnrollmentTrigger) : AgentEvent
    /**
     * pollAfterSeconds is an Int count of seconds attached to the pending request.
     */
    data class EnrollmentPending(val requestId: String, val pollAfterSeconds: Int) : AgentEvent
    data class EnrollmentApproved(val deviceId: String) : AgentEvent
    data class CredentialRevoked(val message: String) : AgentEvent
    data class SessionStarted(val deviceId: String, val sessionId: String) : AgentEvent
    data class SessionEnded(val deviceId: String) : AgentEvent
    /**
     * stage and message are free-form strings; retryable is the only structured field.
     */
    data class Failed(val stage: String, val message: String, val retryable: Boolean) : AgentEvent
    data class IdentityReady(
        val provider: DeviceKeyProviderKind,
        val fingerprint: String,
    ) : AgentEvent
    data class IdentityFailed(val message: String) : AgentEvent
}
