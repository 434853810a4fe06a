/*
 * Models what a control socket reports to listeners: a connect, each received control event, a
 * close with an optional reason, or a failure.
 */
package com.zaltania.remoteassist.contracts

sealed interface AgentSocketEvent {
    data object Connected : AgentSocketEvent
    data class Message(val event: ControlEventDto) : AgentSocketEvent
    data class Disconnected(val reason: String?) : AgentSocketEvent
    data class Failed(val error: Throwable) : AgentSocketEvent
}
