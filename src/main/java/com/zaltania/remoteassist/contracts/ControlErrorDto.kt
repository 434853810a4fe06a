/*
 * Describes an error control event, with its protocol version and type set by default to 1 and
 * "error".
 */
package com.zaltania.remoteassist.contracts

data class ControlErrorDto(
    override val protocolVersion: Int = 1,
    override val type: String = "error",
    override val messageId: String,
    override val sentAt: String,
    val sessionId: String? = null,
    val code: String,
    val detail: String? = null
) : ControlEventDto
