package com.zaltania.remoteassist.inventory

import android.os.Build
import com.zaltania.remoteassist.agent.AgentBuildPolicy
import com.zaltania.remoteassist.contracts.HardwareIdentityDto
import com.zaltania.remoteassist.platform.root.RootInventoryReader
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

/**
 * Collects the device's hardware identity for enrollment. The MAC source follows the build's
 * mode: root sysfs inventory when the mode permits it, else the platform's network interfaces.
 */
class HardwareInventoryProvider(
    private val macAddressProvider: MacAddressProvider =
        if (AgentBuildPolicy.mode.permitsRootInventory) {
            RootMacAddressProvider(RootInventoryReader())
        } else {
            NetworkInterfaceMacAddressProvider()
        },
) {
    fun collect(): HardwareIdentityDto {
        val primary = MacAddressSelection.primary(macAddressProvider.candidates())
            ?: throw IllegalStateException("No eligible network interface MAC address")
        return HardwareIdentityDto(
            primaryMac = primary.normalizedMac,
            interfaceName = primary.interfaceName,
            serial = null,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            androidVersion = Build.VERSION.RELEASE,
            sdkInt = Build.VERSION.SDK_INT,
            buildFingerprint = Build.FINGERPRINT,
            abi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty(),
            hostname = runCatching { InetAddress.getLocalHost().hostName }.getOrNull(),
            localIps = localIps(),
        )
    }

    // Addresses of the non-loopback interfaces; none when they cannot be read.
    private fun localIps(): List<String> = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filterNot { it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterNot { it.isLoopbackAddress || it.isLinkLocalAddress }
            .mapNotNull { it.hostAddress }
    }.getOrDefault(emptyList())
}
