/*
 * Heartbeat control event reporting an agent state string and an optional session id, with
 * protocol version and type defaulted.
 */
package com.zaltania.remoteassist.contracts

data class AgentHeartbeatDto(
    override val protocolVersion: Int = 1,
    override val type: String = "agent.heartbeat",
    override val messageId: String,
    override val sentAt: String,
    val state: String,
    val sessionId: String? = null,
) : ControlEventDto
