/*
 * Holds the REST base URL and the control WebSocket URL an agent needs, with PRODUCTION as one
 * fixed pair.
 */
package com.zaltania.remoteassist.contracts

data class AgentEndpoints(
    val apiBaseUrl: String,
    val controlWebSocketUrl: String,
) {
    companion object {
        val PRODUCTION = AgentEndpoints(
            apiBaseUrl = "https://assist.tvhelper.example",
            controlWebSocketUrl = "wss://assist.tvhelper.example/v1/agent/control",
        )
    }
}
