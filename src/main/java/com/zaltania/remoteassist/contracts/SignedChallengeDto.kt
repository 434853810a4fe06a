package com.zaltania.remoteassist.contracts

/**
 * A challenge id with the Base64 signature over its ChallengeProof payload.
 */
data class SignedChallengeDto(
    val challengeId: String,
    val signature: String,
)
