/*
 * The four device states the enrollment contract can carry.
 */
package com.zaltania.remoteassist.contracts

enum class DeviceStateDto {
    PENDING_APPROVAL,
    ASSIGNED_OFFLINE,
    REJECTED,
    REVOKED,
}
