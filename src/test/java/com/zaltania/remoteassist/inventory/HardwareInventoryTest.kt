/*
 * Tests hardware inventory collection and MAC address selection. `CannedReader` replaces root
 * queries with fixed outputs and fails on any query it was not given. `ok` wraps stdout as exit
 * code 0, not timed out. The tests cover a real `collect`, parsing of the sysfs listing, the
 * fallback to per-interface queries when the listing fails, the order used to pick a primary
 * interface, and what the normalizer refuses.
 */
package com.zaltania.remoteassist.inventory

import android.os.Build
import com.zaltania.remoteassist.platform.root.RootInventoryQuery
import com.zaltania.remoteassist.platform.root.RootInventoryReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HardwareInventoryTest {
    private class CannedReader(
        private val outputs: Map<RootInventoryQuery, RootInventoryReader.Output>,
    ) : RootInventoryReader() {
        /**
         * Throws on an unmapped query, so any query the provider is not expected to make fails the
         * test.
         */
        override fun read(query: RootInventoryQuery) = outputs[query] ?: error("unexpected $query")
    }

    private fun ok(stdout: String) = RootInventoryReader.Output(0, stdout, timedOut = false)

    /**
     * Every candidate has the same valid MAC, so only name, up and physical decide the selection.
     */
    private fun candidate(name: String, up: Boolean = false, physical: Boolean = false) =
        MacAddressCandidate(name, "00:11:22:33:44:55", up, physical)

    @Test
    fun collectReadsRootSysfsAndBuild() {
        val identity = HardwareInventoryProvider().collect()
        // The MAC must be six lowercase two-digit hex groups joined by colons. The message prints
        // the actual value.
        assertTrue(identity.primaryMac, identity.primaryMac.matches(Regex("^[0-9a-f]{2}(:[0-9a-f]{2}){5}$")))
        assertTrue(MacAddressSelection.isEligibleInterfaceName(identity.interfaceName!!))
        assertEquals(Build.MANUFACTURER, identity.manufacturer)
        assertEquals(Build.MODEL, identity.model)
        assertEquals(Build.VERSION.SDK_INT, identity.sdkInt)
        // The Robolectric sandbox here reports SDK 35.
        assertEquals(35, identity.sdkInt)
    }

    @Test
    fun sysfsListingKeepsOnlyEligibleEthernetLines() {
        // Only the first two lines survive. An uppercase MAC is lowercased, "up" sets `isUp`, a
        // last field of 1 sets `isPhysical`, and "dormant" is not up. The other lines are dropped
        // for their interface name, a fourth field other than 1, a non-hex MAC, a missing field,
        // or being empty.
        val listing = listOf(
            "eth0|02:FC:00:00:00:01|up|1|1",
            "wlan0|aa:bb:cc:dd:ee:01|dormant|1|0",
            "veth1|aa:bb:cc:dd:ee:02|up|1|1",
            "docker0|aa:bb:cc:dd:ee:03|up|1|0",
            "usb0|aa:bb:cc:dd:ee:04|up|1|0",
            "eth1|aa:bb:cc:dd:ee:05|up|772|1",
            "eth2|zz:bb:cc:dd:ee:06|up|1|1",
            "eth3|aa:bb:cc:dd:ee:07|up|1",
            "",
        ).joinToString("\n")
        val reader = CannedReader(mapOf(RootInventoryQuery.SYSFS_NETWORK_INTERFACES to ok(listing)))
        assertEquals(
            listOf(
                MacAddressCandidate("eth0", "02:fc:00:00:00:01", isUp = true, isPhysical = true),
                MacAddressCandidate("wlan0", "aa:bb:cc:dd:ee:01", isUp = false, isPhysical = false),
            ),
            RootMacAddressProvider(reader).candidates(),
        )
    }

    @Test
    fun failedSysfsListingFallsBackToFixedQueries() {
        // A nonzero exit code or a timeout each count as failure even when stdout holds a valid
        // line. The fallback reads the eth0 and wlan0 MACs, reports both as not up, and marks only
        // eth0 physical.
        listOf(
            RootInventoryReader.Output(1, "eth0|aa:bb:cc:dd:ee:01|up|1|1", timedOut = false),
            RootInventoryReader.Output(0, "eth0|aa:bb:cc:dd:ee:01|up|1|1", timedOut = true),
        ).forEach { failed ->
            val reader = CannedReader(
                mapOf(
                    RootInventoryQuery.SYSFS_NETWORK_INTERFACES to failed,
                    RootInventoryQuery.ETH0_MAC to ok("02:FC:00:00:00:01\n"),
                    RootInventoryQuery.WLAN0_MAC to ok("aa:bb:cc:dd:ee:02\n"),
                ),
            )
            assertEquals(
                listOf(
                    MacAddressCandidate("eth0", "02:fc:00:00:00:01", isUp = false, isPhysical = true),
                    MacAddressCandidate("wlan0", "aa:bb:cc:dd:ee:02", isUp = false, isPhysical = false),
                ),
                RootMacAddressProvider(reader).candidates(),
            )
        }
    }

    @Test
    fun primarySelectionOrderAndNormalizerRefusals() {
        val primary = { list: List<MacAddressCandidate> -> MacAddressSelection.primary(list)?.interfaceName }
        // Traced from these cases: wired names beat wlan0 even when wlan0 is up and physical, and
        // eth0 beats enp3s0. Among equals, physical beats up, and up beats neither. lo and tun0
        // are never chosen, and an empty list gives null.
        assertEquals("eth0", primary(listOf(candidate("wlan0", up = true, physical = true), candidate("enp3s0"), candidate("eth0"))))
        assertEquals("enp3s0", primary(listOf(candidate("wlan0", up = true, physical = true), candidate("enp3s0"))))
        assertEquals("eth2", primary(listOf(candidate("eth1", up = true), candidate("eth2", physical = true))))
        assertEquals("eth3", primary(listOf(candidate("eth1"), candidate("eth3", up = true))))
        assertNull(primary(listOf(candidate("lo", up = true, physical = true), candidate("tun0", up = true, physical = true))))
        assertNull(primary(emptyList()))

        // `fromBytes` needs six bytes and prints a byte of -1 as ff. `normalize` trims trailing
        // whitespace and lowercases, but refuses five groups, non-hex digits and hyphen
        // separators.
        assertNull(MacAddressNormalizer.fromBytes(ByteArray(5)))
        assertEquals("00:11:22:33:44:ff", MacAddressNormalizer.fromBytes(byteArrayOf(0, 0x11, 0x22, 0x33, 0x44, -1)))
        listOf("00:11:22:33:44", "zz:11:22:33:44:55", "00-11-22-33-44-55").forEach {
            assertNull(it, MacAddressNormalizer.normalize(it))
        }
        assertEquals("aa:bb:cc:dd:ee:ff", MacAddressNormalizer.normalize("AA:BB:CC:DD:EE:FF "))
    }
}
