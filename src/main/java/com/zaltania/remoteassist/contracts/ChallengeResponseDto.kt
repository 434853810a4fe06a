/*
 * Holds a challenge identifier, its nonce and its expiry time, all kept as plain strings.
 */
package com.zaltania.remoteassist.contracts

data class ChallengeResponseDto(
    val challengeId: String,
    val nonce: String,
    val expiresAt: String
)
