/*
 * Builds the exact bytes for a challenge proof: a fixed domain line, the challenge id and the
 * nonce, joined by newlines and encoded as UTF-8.
 */
package com.zaltania.remoteassist.contracts

object ChallengeProof {
    private const val DOMAIN = "tvhelper-assist/challenge/v1"

    fun payload(
        challengeId: String,
        nonceBase64: String,
    ): ByteArray {
        // Newline is the field separator, so rejecting it keeps the three fields unambiguous; a
        // failed check throws IllegalArgumentException.
        require(challengeId.isNotBlank() && !challengeId.contains('\n')) {
            "Invalid challengeId"
        }
        require(nonceBase64.isNotBlank() && !nonceBase64.contains('\n')) {
            "Invalid nonce"
        }

        // For id c1 and nonce QUJD this gives three lines ending in QUJD, with no trailing
        // newline.
        return "$DOMAIN\n$challengeId\n$nonceBase64".toByteArray(Charsets.UTF_8)
    }
}
