/*
 * Header fields that every control event carries; because the interface is sealed, its
 * implementations must be in this package and module.
 */
package com.zaltania.remoteassist.contracts

sealed interface ControlEventDto {
    val protocolVersion: Int
    val type: String
    val messageId: String
    val sentAt: String
}
