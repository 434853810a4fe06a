package com.zaltania.remoteassist.platform.root

/**
 * The fixed read-only shell commands that root inventory may run.
 */
enum class RootInventoryQuery(val command: String) {
    /** One line per interface: name|mac|operstate|type|physical (1 when it has a device link). */
    SYSFS_NETWORK_INTERFACES(
        "for i in /sys/class/net/*; do " +
            "p=0; [ -e \"\$i/device\" ] && p=1; " +
            "echo \"\${i##*/}|\$(cat \"\$i/address\")|\$(cat \"\$i/operstate\")|\$(cat \"\$i/type\")|\$p\"; " +
            "done",
    ),
    ETH0_MAC("cat /sys/class/net/eth0/address"),
    WLAN0_MAC("cat /sys/class/net/wlan0/address"),
}
