package com.zaltania.remoteassist.inventory

/** A source of MAC address candidates for the hardware inventory. */
interface MacAddressProvider {
    fun candidates(): List<MacAddressCandidate>
}
