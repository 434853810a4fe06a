package com.zaltania.remoteassist.agent

/**
 * A root-ops-capable mode may always start; any other mode may start only when no managed
 * recovery marker and no active session remain.
 */
object AgentModeStartPolicy {
    /**
     * Only ROOT_MANAGED bypasses the checks; PREEXISTING_ADBD and PRESENCE_ONLY are blocked by
     * leftover markers or sessions.
     */
    fun canStart(
        mode: AgentRunMode,
        hasManagedRecoveryMarker: Boolean,
        hasActiveSession: Boolean,
    ): Boolean = mode.permitsRootOps || (!hasManagedRecoveryMarker && !hasActiveSession)
}
