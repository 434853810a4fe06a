/*
 * Maps an agent state and an event to the next state, with no side effects. Start, Stop,
 * IdentityReady, IdentityFailed and Failed set their state outright, whatever came before. Every
 * other event needs keyOf to find a provider and fingerprint in the current state, and copies them
 * into the new state. When keyOf finds none, or no branch matches the event, the input state
 * itself is returned.
 */
package com.zaltania.remoteassist.agent

import com.zaltania.remoteassist.identity.DeviceKeyProviderKind

/**
 * Pure state transitions of the agent. Events that need the key identity carry it over from the
 * current state; met in a state without one (Stopped, InitializingIdentity, IdentityError, Error),
 * they leave the state unchanged.
 */
object AgentStateReducer {
    /**
     * Example: EnrollmentPending(requestId, 30) met in ReadyForEnrollment(SOFTWARE, fp) gives
     * AwaitingApproval(requestId, 30, SOFTWARE, fp), while the same event met in Stopped returns
     * Stopped.
     */
    fun reduce(state: AgentState, event: AgentEvent): AgentState = when (event) {
        // Start always goes back to identity setup, even from Online or InSession, and the key
        // held in the old state is dropped.
        AgentEvent.Start -> AgentState.InitializingIdentity
        AgentEvent.Stop -> AgentState.Stopped
        is AgentEvent.IdentityReady -> AgentState.ReadyForEnrollment(event.provider, event.fingerprint)
        is AgentEvent.IdentityFailed -> AgentState.IdentityError(event.message)
        is AgentEvent.Failed -> AgentState.Error(event.stage, event.message, event.retryable)
        else -> keyOf(state)?.let { (provider, fingerprint) ->
            when (event) {
                is AgentEvent.EnrollmentStarted ->
                    AgentState.SubmittingEnrollment(event.trigger, provider, fingerprint)
                is AgentEvent.EnrollmentPending ->
                    AgentState.AwaitingApproval(event.requestId, event.pollAfterSeconds, provider, fingerprint)
                is AgentEvent.EnrollmentApproved -> AgentState.AssignedOffline(event.deviceId, provider, fingerprint)
                is AgentEvent.Disconnected -> AgentState.AssignedOffline(event.deviceId, provider, fingerprint)
                is AgentEvent.Connected -> AgentState.Online(event.deviceId, provider, fingerprint)
                is AgentEvent.SessionEnded -> AgentState.Online(event.deviceId, provider, fingerprint)
                is AgentEvent.SessionStarted ->
                    AgentState.InSession(event.deviceId, event.sessionId, provider, fingerprint)
                is AgentEvent.CredentialRevoked -> AgentState.Revoked(event.message, provider, fingerprint)
                else -> state
            }
        } ?: state
    }

    /**
     * Lists the states that carry a key. A new keyed state must be added here, or every keyed
     * event met in that state will leave it unchanged.
     */
    private fun keyOf(state: AgentState): Pair<DeviceKeyProviderKind, String>? = when (state) {
        is AgentState.ReadyForEnrollment -> state.keyProvider to state.keyFingerprint
        is AgentState.SubmittingEnrollment -> state.keyProvider to state.keyFingerprint
        is AgentState.AwaitingApproval -> state.keyProvider to state.keyFingerprint
        is AgentState.AssignedOffline -> state.keyProvider to state.keyFingerprint
        is AgentState.Online -> state.keyProvider to state.keyFingerprint
        is AgentState.InSession -> state.keyProvider to state.keyFingerprint
        is AgentState.Revoked -> state.keyProvider to state.keyFingerprint
        else -> null
    }
}
