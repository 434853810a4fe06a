/*
 * AgentRuntime holds the agent's lifecycle state as a StateFlow and derives each new state by
 * passing an AgentEvent through AgentStateReducer. It selects a device key provider lazily, caches
 * it and can replace it when it is revoked; both run under a coroutine mutex, with key work on the
 * IO dispatcher. The enrollment, connection, session, failure and stop callbacks only dispatch
 * events.
 */
package com.zaltania.remoteassist.agent

import com.zaltania.remoteassist.identity.DeviceKeyProvider
import com.zaltania.remoteassist.identity.DeviceKeyProviderSelector
import com.zaltania.remoteassist.identity.PersistedDeviceIdentityException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AgentRuntime(
    private val keyProviderSelector: DeviceKeyProviderSelector,
) {
    /**
     * Null until prepareIdentity succeeds, and again from the start of rotateRevokedIdentity until
     * a replacement passes the fingerprint check.
     */
    @Volatile
    private var provider: DeviceKeyProvider? = null
    private val identityMutex = Mutex()
    /**
     * Serializes dispatch so each read, reduce and write of the state is atomic when callbacks
     * arrive on different threads.
     */
    private val stateLock = Any()
    private val mutableState = MutableStateFlow<AgentState>(AgentState.Stopped)
    val state: StateFlow<AgentState> = mutableState.asStateFlow()

    /**
     * Turns any throwable from prepareIdentity into a failed Result instead of letting it
     * propagate.
     */
    suspend fun start(): Result<DeviceKeyProvider> =
        runCatching { prepareIdentity() }

    suspend fun prepareIdentity(): DeviceKeyProvider = identityMutex.withLock {
        // When a provider is cached, its identity is read again to confirm it still works, and no
        // Start event is sent.
        provider?.let { existing ->
            try {
                val identity = withContext(Dispatchers.IO) { existing.identity() }
                // Only re-announce the identity when coming back from a stopped or failed state
                if (
                    state.value is AgentState.Error ||
                    state.value is AgentState.IdentityError ||
                    state.value == AgentState.Stopped
                ) {
                    dispatch(AgentEvent.IdentityReady(identity.provider, identity.fingerprint))
                }
                return existing
            } catch (error: Throwable) {
                // The cached provider is kept after this failure, so the next call retries the
                // same provider instead of selecting a new one. A null message falls back to the
                // class name, for example "IOException".
                dispatch(AgentEvent.IdentityFailed(error.message ?: error::class.java.simpleName))
                throw error
            }
        }
        // Start is dispatched before selection so observers see the identity work as in progress.
        dispatch(AgentEvent.Start)
        try {
            val selected = withContext(Dispatchers.IO) { keyProviderSelector.select() }
            val identity = withContext(Dispatchers.IO) { selected.identity() }
            // Cached only after identity() succeeds, so a selected provider whose identity fails
            // is not kept.
            provider = selected
            dispatch(AgentEvent.IdentityReady(identity.provider, identity.fingerprint))
            selected
        } catch (error: Throwable) {
            dispatch(AgentEvent.IdentityFailed(error.message ?: error::class.java.simpleName))
            throw error
        }
    }

    suspend fun rotateRevokedIdentity(
        revokedFingerprint: String,
        removeSoftwareKeyMaterial: () -> Unit,
    ): DeviceKeyProvider = identityMutex.withLock {
        // Cleared first so that, if rotation or the check below throws, the next prepareIdentity
        // selects afresh. No IdentityFailed event is sent on that path.
        provider = null
        val replacement = withContext(Dispatchers.IO) {
            keyProviderSelector.rotateRevokedIdentity(
                revokedFingerprint = revokedFingerprint,
                removeSoftwareKeyMaterial = removeSoftwareKeyMaterial,
            )
        }
        val identity = withContext(Dispatchers.IO) { replacement.identity() }
        // Rejects a replacement that reports the revoked fingerprint, which leaves provider null.
        if (identity.fingerprint == revokedFingerprint) {
            throw IllegalStateException("Revoked device identity fingerprint was reused")
        }
        provider = replacement
        dispatch(AgentEvent.IdentityReady(identity.provider, identity.fingerprint))
        replacement
    }

    fun enrollmentStarted(trigger: EnrollmentTrigger) {
        dispatch(AgentEvent.EnrollmentStarted(trigger))
    }

    fun enrollmentPending(requestId: String, pollAfterSeconds: Int) {
        dispatch(AgentEvent.EnrollmentPending(requestId, pollAfterSeconds))
    }

    fun enrollmentApproved(deviceId: String) {
        dispatch(AgentEvent.EnrollmentApproved(deviceId))
    }

    fun connected(deviceId: String) {
        dispatch(AgentEvent.Connected(deviceId))
    }

    fun disconnected(deviceId: String) {
        dispatch(AgentEvent.Disconnected(deviceId))
    }

    fun sessionStarted(deviceId: String, sessionId: String) {
        dispatch(AgentEvent.SessionStarted(deviceId, sessionId))
    }

    fun sessionEnded(deviceId: String) {
        dispatch(AgentEvent.SessionEnded(deviceId))
    }

    fun credentialRevoked(message: String) {
        dispatch(AgentEvent.CredentialRevoked(message))
    }

    fun fail(stage: String, error: Throwable, retryable: Boolean) {
        // Persisted identity errors become IdentityFailed, and stage and retryable are dropped.
        if (error is PersistedDeviceIdentityException) {
            dispatch(AgentEvent.IdentityFailed(error.message ?: error::class.java.simpleName))
            return
        }
        dispatch(AgentEvent.Failed(stage, error.message ?: error::class.java.simpleName, retryable))
    }

    fun stop() {
        dispatch(AgentEvent.Stop)
    }

    private fun dispatch(event: AgentEvent) { synchronized(stateLock) { mutableState.value = AgentStateReducer.reduce(mutableState.value, event) } }
}
