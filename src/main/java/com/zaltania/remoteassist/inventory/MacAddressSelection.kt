/*
 * Picks one network interface's MAC candidate by its interface name. primary drops names that fail
 * isEligibleInterfaceName, then sorts by priority, physical before virtual, up before down, then
 * alphabetically. It returns the first, or null when nothing is left. isKnownHardwareInterface is
 * a separate name check that the providers apply before building candidates.
 */
package com.zaltania.remoteassist.inventory

object MacAddressSelection {
    /**
     * Allows 1 to 32 letters, digits, underscores, dots or hyphens; any other name is rejected
     * before the prefix checks.
     */
    private val SAFE_INTERFACE_NAME = Regex("^[A-Za-z0-9_.-]{1,32}$")

    fun isEligibleInterfaceName(name: String): Boolean {
        return name.matches(SAFE_INTERFACE_NAME) &&
            name.lowercase() != "lo" &&
            VIRTUAL_PREFIXES.none { name.lowercase().startsWith(it) }
    }

    fun isKnownHardwareInterface(name: String): Boolean {
        val lower = name.lowercase()
        return lower.startsWith("eth") || lower.startsWith("en") || lower.startsWith("lan") ||
            lower.startsWith("wlan") || lower.startsWith("wifi")
    }

    /**
     * Priority outranks state: a down "eth1" (priority 1) beats an up "wlan0" (priority 2).
     */
    fun primary(candidates: List<MacAddressCandidate>): MacAddressCandidate? {
        return candidates
            .asSequence()
            .filter { isEligibleInterfaceName(it.interfaceName) }
            .sortedWith(
                compareBy<MacAddressCandidate> { priority(it.interfaceName) }
                    .thenByDescending { it.isPhysical }
                    .thenByDescending { it.isUp }
                    .thenBy { it.interfaceName },
            )
            .firstOrNull()
    }

    // Lower value wins: wired interfaces before wireless, unknown names last.
    internal fun priority(name: String): Int {
        val lower = name.lowercase()
        return when {
            lower == "eth0" -> 0
            lower.startsWith("eth") || lower.startsWith("en") || lower.startsWith("lan") -> 1
            lower == "wlan0" -> 2
            lower.startsWith("wlan") || lower.startsWith("wifi") -> 3
            else -> 10
        }
    }

    /**
     * Matched against the lowercased name, so "Docker0" is excluded too.
     */
    private val VIRTUAL_PREFIXES = listOf(
        "dummy",
        "p2p",
        "tun",
        "tap",
        "vpn",
        "rmnet",
        "ccmni",
        "veth",
        "docker",
        "br-",
        "ifb",
        "ip_vti",
        "ip6_vti",
        "ip6tnl",
        "sit",
        "gre",
    )
}
