/*
 * Request body that carries only a key fingerprint string.
 */
package com.zaltania.remoteassist.contracts

data class ChallengeRequestDto(
    val keyFingerprint: String,
)
