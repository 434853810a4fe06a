/*
 * Collects MAC candidates through privileged RootInventoryReader queries. candidates first reads a
 * sysfs listing of all interfaces and parses it one line at a time. Only if that yields no
 * candidate does it fall back to separate eth0 and wlan0 queries. A reader exception, a nonzero
 * exit code or a timeout counts as no data, never as an error.
 */
package com.zaltania.remoteassist.inventory

import androidx.annotation.VisibleForTesting
import com.zaltania.remoteassist.platform.root.RootInventoryQuery
import com.zaltania.remoteassist.platform.root.RootInventoryReader

class RootMacAddressProvider(
    private val reader: RootInventoryReader,
) : MacAddressProvider {
    private companion object {
        const val SYSFS_FIELD_COUNT = 5
        const val PHYSICAL_MARKER = "1"
        const val ETHERNET_HARDWARE_TYPE = "1"
    }

    override fun candidates(): List<MacAddressCandidate> {
        val sysfsCandidates = readSysfsInterfaces()
        if (sysfsCandidates.isNotEmpty()) {
            return sysfsCandidates
        }
        return listOf(
            "eth0" to RootInventoryQuery.ETH0_MAC,
            "wlan0" to RootInventoryQuery.WLAN0_MAC,
        ).mapNotNull { (name, query) -> readSingle(name, query) }
    }

    private fun readSysfsInterfaces(): List<MacAddressCandidate> {
        val result = runCatching { reader.read(RootInventoryQuery.SYSFS_NETWORK_INTERFACES) }.getOrNull()
        if (result == null || result.exitCode != 0 || result.timedOut) return emptyList()
        return result.stdout.lineSequence().mapNotNull(::parseSysfsLine).toList()
    }

    // Expected line format: name|mac|operstate|type|physical
    @VisibleForTesting
    internal fun parseSysfsLine(line: String): MacAddressCandidate? {
        val fields = line.trim().split('|')
        // Blank lines split into one field, so they are skipped here along with malformed lines.
        if (fields.size != SYSFS_FIELD_COUNT) return null
        val name = fields[0]
        val rawMac = fields[1]
        val operState = fields[2]
        val rawType = fields[3]
        val physicalMarker = fields[4]
        if (!MacAddressSelection.isEligibleInterfaceName(name) ||
            rawType != ETHERNET_HARDWARE_TYPE
        ) return null
        val isPhysical = physicalMarker == PHYSICAL_MARKER
        // Non-physical interfaces survive only with a hardware-style name: "wlan1|…|up|1|0" is
        // kept, "rndis0|…|up|1|0" is dropped.
        if (!isPhysical && !MacAddressSelection.isKnownHardwareInterface(name)) return null
        val mac = MacAddressNormalizer.normalize(rawMac) ?: return null
        // The operstate check ignores case, so "UP" counts as up, while "down" or "unknown" does
        // not.
        return MacAddressCandidate(name, mac, operState.equals("up", true), isPhysical)
    }

    private fun readSingle(name: String, query: RootInventoryQuery): MacAddressCandidate? {
        val result = runCatching { reader.read(query) }.getOrNull() ?: return null
        if (result.exitCode != 0 || result.timedOut) return null
        val mac = MacAddressNormalizer.normalize(result.stdout) ?: return null
        // These queries give no operstate, so isUp is always false, and only eth0 is assumed
        // physical.
        return MacAddressCandidate(name, mac, isUp = false, isPhysical = name == "eth0")
    }
}
