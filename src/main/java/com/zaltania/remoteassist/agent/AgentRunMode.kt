/*
 * Three fixed modes each bundle permission flags with capability strings; permitsRootRecovery
 * mirrors permitsRootOps, so only ROOT_MANAGED can run recovery.
 */
package com.zaltania.remoteassist.agent

/**
 * A build's host authority and the capabilities it advertises.
 */
enum class AgentRunMode(
    val permitsSessions: Boolean,
    val permitsRootInventory: Boolean,
    val permitsRootOps: Boolean,
    val activatesAdbAtEnrollment: Boolean,
    val capabilities: List<String>,
) {
    ROOT_MANAGED(
        permitsSessions = true,
        permitsRootInventory = true,
        permitsRootOps = true,
        activatesAdbAtEnrollment = false,
        capabilities = listOf("adb-relay-v1"),
    ),
    /**
     * The only mode that activates ADB at enrollment; it inventories root state but cannot perform
     * root operations.
     */
    PREEXISTING_ADBD(
        permitsSessions = true,
        permitsRootInventory = true,
        permitsRootOps = false,
        activatesAdbAtEnrollment = true,
        capabilities = listOf("adb-relay-preexisting-v1"),
    ),
    /**
     * All flags false; AgentBuildModePolicy resolves unknown names here.
     */
    PRESENCE_ONLY(
        permitsSessions = false,
        permitsRootInventory = false,
        permitsRootOps = false,
        activatesAdbAtEnrollment = false,
        capabilities = listOf("presence-only-v1"),
    );

    /** A mode that may run root recovery ([AgentRecoveryPolicy]). */
    val permitsRootRecovery: Boolean
        get() = permitsRootOps
}
