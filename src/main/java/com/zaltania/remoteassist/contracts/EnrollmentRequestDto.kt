/*
 * Holds a device's enrollment submission: public key, CSR, signature and hardware identity.
 */
package com.zaltania.remoteassist.contracts

data class EnrollmentRequestDto(
    val challengeId: String,
    val publicKey: String,
    val csr: String,
    val signature: String,
    val keyAlgorithm: String = "ECDSA_P256_SHA256",
    val keyProvider: String,
    val keyFingerprint: String,
    val hardware: HardwareIdentityDto,
    val agentVersion: String,
)
