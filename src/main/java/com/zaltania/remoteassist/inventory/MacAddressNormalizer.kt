package com.zaltania.remoteassist.inventory

/**
 * Normalizes a MAC address to six lower-case octets separated by colons; anything else is null.
 */
object MacAddressNormalizer {
    private val MAC = Regex("^[0-9a-f]{2}(:[0-9a-f]{2}){5}$")

    fun fromBytes(bytes: ByteArray): String? =
        if (bytes.size != 6) null else bytes.joinToString(":") { "%02x".format(it.toInt() and 0xff) }

    fun normalize(raw: String): String? = raw.trim().lowercase().takeIf { MAC.matches(it) }
}
