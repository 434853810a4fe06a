package com.zaltania.remoteassist.identity

import java.util.Base64

/**
 * Builds a PKCS#10 certification request (subject CN, the provider's SPKI, no attributes), signed
 * through the provider with ecdsa-with-SHA256, as PEM.
 */
class Pkcs10CsrBuilder {
    fun buildPem(provider: DeviceKeyProvider, commonName: String): String {
        val info = der(
            SEQUENCE,
            der(INTEGER, byteArrayOf(0)),
            der(SEQUENCE, der(SET, der(SEQUENCE, der(OID, COMMON_NAME_OID), der(UTF8_STRING, commonName.toByteArray(Charsets.UTF_8))))),
            provider.identity().publicKeySpki,
            der(ATTRIBUTES),
        )
        val request = der(
            SEQUENCE,
            info,
            der(SEQUENCE, der(OID, ECDSA_WITH_SHA256_OID)),
            // The leading 0 counts the unused bits of the BIT STRING.
            der(BIT_STRING, byteArrayOf(0), provider.sign(info)),
        )
        val body = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(request)
        return "-----BEGIN CERTIFICATE REQUEST-----\n$body\n-----END CERTIFICATE REQUEST-----\n"
    }

    // Definite-length DER: short form below 128 bytes, else 0x81/0x82 with the length bytes.
    private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
        val content = parts.fold(ByteArray(0)) { acc, part -> acc + part }
        val size = content.size
        val length = when {
            size < 0x80 -> byteArrayOf(size.toByte())
            size < 0x100 -> byteArrayOf(0x81.toByte(), size.toByte())
            else -> byteArrayOf(0x82.toByte(), (size shr 8).toByte(), size.toByte())
        }
        return byteArrayOf(tag.toByte()) + length + content
    }

    private companion object {
        const val INTEGER = 0x02
        const val BIT_STRING = 0x03
        const val OID = 0x06
        const val UTF8_STRING = 0x0c
        const val SEQUENCE = 0x30
        const val SET = 0x31
        const val ATTRIBUTES = 0xa0
        val COMMON_NAME_OID = byteArrayOf(0x55, 0x04, 0x03)
        val ECDSA_WITH_SHA256_OID = byteArrayOf(0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 0x04, 0x03, 0x02)
    }
}
