package com.zaltania.remoteassist.agent

/**
 * Anything that is not an explicitly supported mode is treated as PRESENCE_ONLY, so an
 * unknown value never resolves to a root-capable mode.
 */
object AgentBuildModePolicy {
    /**
     * Matching is exact and case-sensitive on the enum name; null, empty or lowercase input falls
     * back to PRESENCE_ONLY.
     */
    fun resolve(configuredMode: String?): AgentRunMode =
        AgentRunMode.entries.firstOrNull { it.name == configuredMode } ?: AgentRunMode.PRESENCE_ONLY
}
