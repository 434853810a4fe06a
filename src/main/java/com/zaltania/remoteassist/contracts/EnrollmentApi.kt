/*
 * Declares the suspending client calls for device enrollment: creating a challenge, submitting an
 * enrollment request that cites a challengeId, and fetching the outcome by requestId with a signed
 * result challenge.
 */
package com.zaltania.remoteassist.contracts

import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import org.json.JSONException

/**
 * Device enrollment API.
 */
interface EnrollmentApi {
    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        InvalidKeySpecException::class,
        JSONException::class,
    )
    suspend fun createEnrollmentRequest(request: EnrollmentRequestDto): EnrollmentAcceptedDto

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        InvalidKeySpecException::class,
        JSONException::class,
    )
    suspend fun getEnrollmentResult(requestId: String, challenge: SignedChallengeDto): EnrollmentResultDto

    @Throws(JSONException::class)
    suspend fun createChallenge(request: ChallengeRequestDto): ChallengeResponseDto

    /**
     * Declares no checked exceptions, unlike the other three calls.
     */
    suspend fun createResultChallenge(requestId: String): ChallengeResponseDto
}
