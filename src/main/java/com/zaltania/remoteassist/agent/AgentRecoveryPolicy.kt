package com.zaltania.remoteassist.agent

/**
 * Decides whether a leaving agent must run root recovery.
 *
 * Both guards require a known, recovery-capable mode. On stop, recovery runs whenever the agent
 * owns managed host state: an active coordinator, a recovery marker, or an active session. On
 * destroy, only the recovery marker is consulted.
 */
object AgentRecoveryPolicy {
    fun shouldRecoverOnStop(
        mode: AgentRunMode?,
        coordinatorActive: Boolean,
        hasRecoveryMarker: Boolean,
        hasActiveSession: Boolean,
    ): Boolean {
        // A null mode, meaning not yet known, never triggers recovery, so unresolved state is left
        // untouched.
        val recoveryCapable = mode?.permitsRootRecovery == true
        return recoveryCapable && (coordinatorActive || hasRecoveryMarker || hasActiveSession)
    }

    /**
     * Destroy ignores coordinator and session flags, so a session without a marker is not
     * recovered here.
     */
    fun shouldRecoverOnDestroy(
        mode: AgentRunMode?,
        hasRecoveryMarker: Boolean,
    ): Boolean = mode?.permitsRootRecovery == true && hasRecoveryMarker
}
