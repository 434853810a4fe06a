/*
 * Serves the device key from a software EC P-256 key pair stored as two Base64 lines, SPKI first
 * and then PKCS#8. Every public operation loads the pair from the file afresh through
 * requireKeyPair. The BoundTo variants also check that the SPKI's fingerprint equals the anchored
 * one, and throw DeviceKeyMaterialException when it does not. Only selfTest creates the file, and
 * only under CREATE_IF_ABSENT. Signing and verifying use SHA256withECDSA, and each identity pairs
 * SOFTWARE with fingerprintOf the SPKI.
 */
package com.zaltania.remoteassist.identity

import java.io.File
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * EC P-256 device key kept in one file (SPKI and PKCS#8, Base64, one per line). The file is read
 * on every operation, so a deleted or replaced key is seen at once.
 */
class SoftwareKeyProvider(private val keyFile: File) : DeviceKeyProvider {
    override val kind: DeviceKeyProviderKind = DeviceKeyProviderKind.SOFTWARE
    private val lock = Any()

    override fun selfTest(materialPolicy: DeviceKeyMaterialPolicy): DeviceKeySelfTest =
        try {
            // Load-or-create runs under the lock, so two self-tests on this instance cannot both
            // create and write a key. The probe runs outside the lock.
            val keyPair = synchronized(lock) {
                loadKeyPair() ?: when (materialPolicy) {
                    DeviceKeyMaterialPolicy.CREATE_IF_ABSENT -> createKeyPair()
                    DeviceKeyMaterialPolicy.REQUIRE_EXISTING -> throw absentKey()
                }
            }
            val probe = "remoteassist-self-test".toByteArray(Charsets.UTF_8)
            // Signs and verifies with the pair just loaded, which catches a file whose public and
            // private halves do not belong together.
            check(verifyWith(keyPair.public, probe, signWith(keyPair.private, probe))) {
                "Software key failed its signature probe"
            }
            DeviceKeySelfTest(success = true, identity = identityOf(keyPair))
        } catch (error: Throwable) {
            DeviceKeySelfTest(
                success = false,
                identity = null,
                error = "${error.javaClass.simpleName}: ${error.message ?: "unknown error"}",
            )
        }

    /**
     * identity, sign, verify and createTlsClientCredential accept whatever key is stored; the
     * BoundTo variants are the ones that check an anchored fingerprint.
     */
    override fun identity(): DeviceKeyIdentity = identityOf(requireKeyPair(null))

    override fun identityBoundTo(expectedFingerprint: String): DeviceKeyIdentity =
        identityOf(requireKeyPair(expectedFingerprint))

    override fun sign(payload: ByteArray): ByteArray = signWith(requireKeyPair(null).private, payload)

    override fun signBoundTo(expectedFingerprint: String, payload: ByteArray): ByteArray =
        signWith(requireKeyPair(expectedFingerprint).private, payload)

    override fun verify(payload: ByteArray, signature: ByteArray): Boolean =
        verifyWith(requireKeyPair(null).public, payload, signature)

    override fun verifyBoundTo(
        expectedFingerprint: String,
        payload: ByteArray,
        signature: ByteArray,
    ): Boolean = verifyWith(requireKeyPair(expectedFingerprint).public, payload, signature)

    override fun createTlsClientCredential(
        certificateChainPem: List<String>,
        brokerCaPem: String,
    ): TlsClientCredential = credentialOf(requireKeyPair(null), certificateChainPem, brokerCaPem)

    override fun createTlsClientCredentialBoundTo(
        expectedFingerprint: String,
        certificateChainPem: List<String>,
        brokerCaPem: String,
    ): TlsClientCredential = credentialOf(requireKeyPair(expectedFingerprint), certificateChainPem, brokerCaPem)

    private fun credentialOf(keyPair: KeyPair, certificateChainPem: List<String>, brokerCaPem: String) =
        TlsClientCredentialFactory.create(identityOf(keyPair), keyPair.private, certificateChainPem, brokerCaPem)

    // A null expectedFingerprint accepts whatever key is stored.
    private fun requireKeyPair(expectedFingerprint: String?): KeyPair {
        // The lock covers only the file read. The fingerprint check runs on the loaded pair, so a
        // later change to the file does not affect this call.
        val keyPair = synchronized(lock) { loadKeyPair() } ?: throw absentKey()
        if (expectedFingerprint != null && fingerprintOf(keyPair.public.encoded) != expectedFingerprint) {
            throw DeviceKeyMaterialException("Software device key does not match the expected fingerprint")
        }
        return keyPair
    }

    private fun absentKey() = DeviceKeyMaterialException("Software device key material is absent")

    private fun loadKeyPair(): KeyPair? {
        if (!keyFile.exists()) return null
        // Destructuring takes the first two lines: a file with fewer lines throws, and any extra
        // lines are ignored.
        val (spki, pkcs8) = keyFile.readLines().map { Base64.getDecoder().decode(it) }
        val keyFactory = KeyFactory.getInstance("EC")
        return KeyPair(
            keyFactory.generatePublic(X509EncodedKeySpec(spki)),
            keyFactory.generatePrivate(PKCS8EncodedKeySpec(pkcs8)),
        )
    }

    /**
     * Generates the pair on the named curve secp256r1 and writes it before returning, so the file
     * matches the pair handed back. The caller holds the lock.
     */
    private fun createKeyPair(): KeyPair {
        val keyPair = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        keyFile.parentFile?.mkdirs()
        // writeText replaces any existing file. The line order here must match the order
        // loadKeyPair destructures.
        keyFile.writeText(
            listOf(keyPair.public.encoded, keyPair.private.encoded)
                .joinToString("\n") { Base64.getEncoder().encodeToString(it) },
        )
        return keyPair
    }

    private fun identityOf(keyPair: KeyPair): DeviceKeyIdentity {
        val spki = keyPair.public.encoded
        return DeviceKeyIdentity(kind, fingerprintOf(spki), spki)
    }

    /**
     * Uses a new Signature instance on each call and returns the DER-encoded ECDSA signature that
     * the JCA produces.
     */
    private fun signWith(privateKey: PrivateKey, payload: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(payload)
            sign()
        }

    private fun verifyWith(publicKey: PublicKey, payload: ByteArray, signature: ByteArray): Boolean =
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            update(payload)
            verify(signature)
        }
}
