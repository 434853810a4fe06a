/*
 * Runs an in-memory enrollment flow built on single-use challenges. createChallenge binds a
 * 60-second, 32-byte nonce to a key fingerprint. createEnrollmentRequest redeems it, checks that
 * the submitted key hashes to that fingerprint, verifies the signed challenge proof and the CSR,
 * then stores the key under a new request id. createResultChallenge issues a challenge scoped to
 * that request id, and getEnrollmentResult redeems it and verifies the proof against the stored
 * key. The two concurrent maps are the only shared state.
 */
package com.zaltania.remoteassist.contracts

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * PoC-only enrollment API that keeps its state in memory and verifies the client challenge proof locally.
 */
class InMemoryPocEnrollmentApi(
    private val now: () -> Instant = { Instant.now() },
) : EnrollmentApi {
    // consumeChallenge removes each entry on first lookup, so an id can be redeemed once even when
    // the checks after it fail.
    private val challenges = ConcurrentHashMap<String, ChallengeRecord>()
    // Maps each accepted request id to its SubjectPublicKeyInfo bytes; nothing in this class
    // removes entries.
    private val requests = ConcurrentHashMap<String, RequestRecord>()

    override suspend fun createChallenge(request: ChallengeRequestDto): ChallengeResponseDto {
        // Accepts only "sha256:" followed by 64 lowercase hex digits, the same form that
        // fingerprint() produces.
        require(FINGERPRINT.matches(request.keyFingerprint)) { "Invalid key fingerprint" }
        return issueChallenge(Purpose.Enrollment(request.keyFingerprint))
    }

    override suspend fun createEnrollmentRequest(request: EnrollmentRequestDto): EnrollmentAcceptedDto {
        // The challenge is removed before its purpose is checked, so a result challenge sent here
        // is used up as well.
        val challenge = consumeChallenge(request.challengeId)
            .takeIf { it.purpose is Purpose.Enrollment }
            ?: throw PocApiException("Challenge has the wrong purpose")
        val purpose = challenge.purpose as Purpose.Enrollment
        val spki = Base64.getDecoder().decode(request.publicKey)
        val fingerprint = fingerprint(spki)

        // The hash of the submitted key must equal both the fingerprint bound when the challenge
        // was issued and the one claimed now.
        require(fingerprint == purpose.fingerprint && fingerprint == request.keyFingerprint) {
            "Enrollment public key fingerprint mismatch"
        }
        require(request.keyAlgorithm == "ECDSA_P256_SHA256") { "Unsupported key algorithm" }
        require(request.keyProvider in setOf("ANDROID_KEYSTORE", "SOFTWARE")) { "Unsupported key provider" }

        val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
        val signature = Base64.getDecoder().decode(request.signature)
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(publicKey)
            // The payload uses the stored nonce re-encoded as Base64, so the client must sign the
            // exact string it was sent in ChallengeResponseDto.nonce.
            update(
                ChallengeProof.payload(
                    request.challengeId,
                    Base64.getEncoder().encodeToString(challenge.nonce),
                ),
            )
        }
        require(verifier.verify(signature)) { "Enrollment challenge signature is invalid" }

        // The CSR is checked only after the challenge proof, using the same key, so both must come
        // from one key pair.
        verifyCsr(decodePem(request.csr), spki, publicKey)
        val requestId = UUID.randomUUID().toString()
        // Stores the key's X.509 encoding, which getEnrollmentResult turns back into a key for
        // later proofs.
        requests[requestId] = RequestRecord(publicKey.encoded)
        return EnrollmentAcceptedDto(requestId = requestId, pollAfterSeconds = 5)
    }

    override suspend fun createResultChallenge(requestId: String): ChallengeResponseDto {
        require(requests.containsKey(requestId)) { "Unknown enrollment request" }
        return issueChallenge(Purpose.Result(requestId))
    }

    override suspend fun getEnrollmentResult(
        requestId: String,
        challenge: SignedChallengeDto,
    ): EnrollmentResultDto {
        val issued = consumeChallenge(challenge.challengeId)
            .takeIf { it.purpose is Purpose.Result }
            ?: throw PocApiException("Challenge has the wrong purpose")
        val purpose = issued.purpose as Purpose.Result
        // Stops a result challenge issued for one request from being redeemed against another.
        require(purpose.requestId == requestId) { "Challenge is scoped to another request" }
        val requestRecord = requests[requestId] ?: throw PocApiException("Unknown enrollment request")

        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(requestRecord.spki))
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(publicKey)
            update(
                ChallengeProof.payload(
                    challenge.challengeId,
                    Base64.getEncoder().encodeToString(issued.nonce),
                ),
            )
        }
        require(verifier.verify(Base64.getDecoder().decode(challenge.signature))) {
            "Result challenge signature is invalid"
        }
        // Once the proof passes, the state is always PENDING_APPROVAL.
        return EnrollmentResultDto(requestId = requestId, state = DeviceStateDto.PENDING_APPROVAL)
    }

    private fun issueChallenge(purpose: Purpose): ChallengeResponseDto {
        val id = UUID.randomUUID().toString()
        val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // A challenge issued at time t is valid until t+60s.
        val expiresAt = now().plusSeconds(CHALLENGE_TTL_SECONDS)
        challenges[id] = ChallengeRecord(purpose, nonce, expiresAt)
        return ChallengeResponseDto(
            challengeId = id,
            nonce = Base64.getEncoder().encodeToString(nonce),
            expiresAt = expiresAt.toString(),
        )
    }

    private fun consumeChallenge(id: String): ChallengeRecord {
        val challenge = challenges.remove(id) ?: throw PocApiException("Challenge is absent or already used")
        // isBefore is strict, so a challenge consumed exactly at t+60s is already expired.
        if (!now().isBefore(challenge.expiresAt)) throw PocApiException("Challenge expired")
        return challenge
    }

    // Masking with 0xff keeps negative bytes positive, so byte -1 becomes "ff" and not a
    // sign-extended value.
    private fun fingerprint(spki: ByteArray): String =
        "sha256:" + MessageDigest.getInstance("SHA-256").digest(spki)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun decodePem(pem: String): ByteArray {
        // Drops the BEGIN/END armor lines, which start with "-----", and joins the Base64 body
        // into one string.
        val body = pem.lineSequence()
            .filterNot { it.startsWith("-----") }
            .joinToString("")
        return Base64.getDecoder().decode(body)
    }

    private fun verifyCsr(csrDer: ByteArray, spki: ByteArray, publicKey: PublicKey) {
        // Expects a SEQUENCE holding the request info SEQUENCE, an algorithm SEQUENCE and a BIT
        // STRING signature.
        val outer = DerReader(csrDer).read(0x30)
        // A second reader reads the outer element again so that any bytes after it cause a
        // rejection.
        require(DerReader(csrDer).also { it.read(0x30) }.exhausted()) { "Trailing bytes after CSR" }
        val reader = DerReader(outer.content)
        val info = reader.read(0x30)
        reader.read(0x30)
        val signature = reader.read(0x03).content
        // The first BIT STRING byte counts unused bits and must be 0. The remaining bytes are the
        // DER ECDSA signature.
        require(reader.exhausted() && signature.isNotEmpty() && signature[0].toInt() == 0) {
            "Malformed CSR signature"
        }
        // This is a raw byte search for the exact SPKI inside the request info, with no parsing of
        // the info's fields.
        require(containsSubsequence(info.encoded, spki)) {
            "CSR does not contain the enrollment public key"
        }
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(publicKey)
            // The signature covers the whole encoded info element, including its tag and length
            // bytes.
            update(info.encoded)
        }
        require(verifier.verify(signature.copyOfRange(1, signature.size))) {
            "CSR signature does not match the enrollment public key"
        }
    }

    private fun containsSubsequence(haystack: ByteArray, needle: ByteArray): Boolean {
        // An empty needle returns false, so an empty SPKI never counts as contained.
        if (needle.isEmpty() || needle.size > haystack.size) return false
        // With a haystack of 5 bytes and a needle of 2, the start positions tried are 0 to 3.
        return (0..haystack.size - needle.size).any { start ->
            needle.indices.all { offset -> haystack[start + offset] == needle[offset] }
        }
    }

    private data class ChallengeRecord(val purpose: Purpose, val nonce: ByteArray, val expiresAt: Instant)

    private sealed interface Purpose {
        data class Enrollment(val fingerprint: String) : Purpose
        data class Result(val requestId: String) : Purpose
    }

    private data class RequestRecord(val spki: ByteArray)

    private data class DerElement(val content: ByteArray, val encoded: ByteArray)

    // Reads one tag-length-value element per call from the current offset. It handles only
    // single-byte tags and advances past each element it returns.
    private class DerReader(private val bytes: ByteArray) {
        private var offset = 0

        fun exhausted(): Boolean = offset == bytes.size

        fun read(expectedTag: Int): DerElement {
            val start = offset
            require(offset < bytes.size) { "Unexpected end of DER" }
            val tag = bytes[offset++].toInt() and 0xff
            require(tag == expectedTag) { "Unexpected DER tag $tag" }
            require(offset < bytes.size) { "Missing DER length" }
            var length = bytes[offset++].toInt() and 0xff
            // Long-form length: 0x82 0x01 0x2c gives bytesCount 2 and length 0x012c = 300.
            if (length and 0x80 != 0) {
                val bytesCount = length and 0x7f
                require(bytesCount in 1..4 && offset + bytesCount <= bytes.size) { "Invalid DER length" }
                length = 0
                repeat(bytesCount) { length = (length shl 8) or (bytes[offset++].toInt() and 0xff) }
            }
            // A 4-byte length with the top bit set overflows Int and goes negative; this check
            // rejects it.
            require(length >= 0 && offset + length <= bytes.size) { "DER value exceeds input" }
            val content = bytes.copyOfRange(offset, offset + length)
            offset += length
            // encoded holds the tag, length and content bytes; content holds only the value.
            return DerElement(content, bytes.copyOfRange(start, offset))
        }
    }

    companion object {
        private const val CHALLENGE_TTL_SECONDS = 60L
        private val FINGERPRINT = Regex("^sha256:[0-9a-f]{64}$")
    }
}
