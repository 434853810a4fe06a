/*
 * Contract for a control socket client that connects to a URL, sends control events, closes, and
 * reports outcomes through the events flow.
 */
package com.zaltania.remoteassist.contracts

import kotlinx.coroutines.flow.Flow

interface AgentWebSocketClient {
    val events: Flow<AgentSocketEvent>
    suspend fun connect(url: String)
    suspend fun send(event: ControlEventDto)
    suspend fun close()
}
