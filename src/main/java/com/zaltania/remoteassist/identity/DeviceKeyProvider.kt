/*
 * Declares the contract for a device signing identity: self-test, identity lookup, signing,
 * verification and TLS client credential creation, each with a BoundTo variant that also takes an
 * expected fingerprint. It also has a helper that turns public-key bytes into a fingerprint
 * string.
 */
package com.zaltania.remoteassist.identity

import java.security.MessageDigest

/**
 * Device identity key provider.
 *
 * Exposes the identity fingerprint, signatures, and TLS credentials.
 */
interface DeviceKeyProvider {
    val kind: DeviceKeyProviderKind

    fun selfTest(
        materialPolicy: DeviceKeyMaterialPolicy = DeviceKeyMaterialPolicy.CREATE_IF_ABSENT,
    ): DeviceKeySelfTest
    fun identity(): DeviceKeyIdentity
    fun identityBoundTo(expectedFingerprint: String): DeviceKeyIdentity
    fun sign(payload: ByteArray): ByteArray
    fun signBoundTo(expectedFingerprint: String, payload: ByteArray): ByteArray
    fun verify(payload: ByteArray, signature: ByteArray): Boolean
    fun verifyBoundTo(
        expectedFingerprint: String,
        payload: ByteArray,
        signature: ByteArray,
    ): Boolean
    fun createTlsClientCredential(
        certificateChainPem: List<String>,
        brokerCaPem: String,
    ): TlsClientCredential
    fun createTlsClientCredentialBoundTo(
        expectedFingerprint: String,
        certificateChainPem: List<String>,
        brokerCaPem: String,
    ): TlsClientCredential
}

/**
 * Hashes the bytes with SHA-256 and hex-encodes the 32 digest bytes, masking each with 0xff so
 * negative bytes print as two lowercase digits; the result is "sha256:" plus 64 hex characters.
 */
fun fingerprintOf(spki: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(spki)
    return "sha256:" + digest.joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }
}
