package com.zaltania.remoteassist.agent

/**
 * The run mode this build declares.
 */
object AgentBuildPolicy {
    /**
     * Resolved on every read; the constant passes through the same fallback, so a misspelling
     * would silently yield PRESENCE_ONLY.
     */
    val mode: AgentRunMode
        get() = AgentBuildModePolicy.resolve("PREEXISTING_ADBD")
}
