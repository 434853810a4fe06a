/*
 * Lists the device's interfaces through java.net.NetworkInterface. It keeps only those that have a
 * hardware address, are not loopback, and have an eligible, hardware-style name. Any exception
 * thrown while enumerating gives an empty list rather than a partial one.
 */
package com.zaltania.remoteassist.inventory

import java.net.NetworkInterface
import java.util.Collections

class NetworkInterfaceMacAddressProvider : MacAddressProvider {
    override fun candidates(): List<MacAddressCandidate> {
        return runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces()).mapNotNull { networkInterface ->
                val mac = networkInterface.hardwareAddress
                    ?.let(MacAddressNormalizer::fromBytes)
                    ?: return@mapNotNull null
                if (networkInterface.isLoopback ||
                    !MacAddressSelection.isEligibleInterfaceName(networkInterface.name) ||
                    !MacAddressSelection.isKnownHardwareInterface(networkInterface.name)
                ) {
                    return@mapNotNull null
                }
                MacAddressCandidate(
                    interfaceName = networkInterface.name,
                    normalizedMac = mac,
                    isUp = runCatching { networkInterface.isUp }.getOrDefault(false),
                )
            }
        }.getOrDefault(emptyList())
    }
}
