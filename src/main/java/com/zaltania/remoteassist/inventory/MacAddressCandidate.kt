package com.zaltania.remoteassist.inventory

/**
 * One interface's normalized MAC. isPhysical is false unless the source knows the interface has a
 * hardware device behind it.
 */
data class MacAddressCandidate(
    val interfaceName: String,
    val normalizedMac: String,
    val isUp: Boolean,
    val isPhysical: Boolean = false,
)
