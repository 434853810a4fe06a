/*
 * Describes the enrolling device's hardware and network identity; interface name, serial and
 * hostname may be null.
 */
package com.zaltania.remoteassist.contracts

data class HardwareIdentityDto(
    val primaryMac: String,
    val interfaceName: String?,
    val serial: String?,
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val sdkInt: Int,
    val buildFingerprint: String,
    val abi: String,
    val hostname: String?,
    val localIps: List<String>,
)
