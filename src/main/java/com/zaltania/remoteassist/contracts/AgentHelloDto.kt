/*
 * Greeting control event naming the device and agent version; protocol version and type are
 * defaulted, and capabilities default to one entry.
 */
package com.zaltania.remoteassist.contracts

data class AgentHelloDto(
    override val protocolVersion: Int = 1,
    override val type: String = "agent.hello",
    override val messageId: String,
    override val sentAt: String,
    val deviceId: String,
    val agentVersion: String,
    val capabilities: List<String> = listOf("adb-relay-v1"),
) : ControlEventDto
