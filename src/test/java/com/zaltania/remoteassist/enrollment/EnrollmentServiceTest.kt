/*
 * Tests `EnrollmentService` against the in-memory PoC API and against `DecidingApi`. `DecidingApi`
 * forwards everything to that API but replaces the poll result with a chosen state and a
 * certificate chain for the submitted key. `submitted` drives a UI-triggered request. `assigned`
 * adds one poll that must end in `ASSIGNED_OFFLINE` and returns the key fingerprint. Tests then
 * build another `AgentContainer` on the same `Application` to see what the state store persists
 * and restores: pending requests, approvals with their TLS credential, refusals, mismatched
 * results and revocation. The last test checks the PoC server's own proof, CSR and challenge-scope
 * rules.
 */
package com.zaltania.remoteassist.enrollment

import android.app.Application
import com.zaltania.remoteassist.AgentContainer
import com.zaltania.remoteassist.TestPki
import com.zaltania.remoteassist.agent.AgentState
import com.zaltania.remoteassist.agent.EnrollmentTrigger
import com.zaltania.remoteassist.contracts.ChallengeProof
import com.zaltania.remoteassist.contracts.ChallengeRequestDto
import com.zaltania.remoteassist.contracts.DeviceStateDto
import com.zaltania.remoteassist.contracts.EnrollmentApi
import com.zaltania.remoteassist.contracts.EnrollmentRequestDto
import com.zaltania.remoteassist.contracts.EnrollmentResultDto
import com.zaltania.remoteassist.contracts.InMemoryPocEnrollmentApi
import com.zaltania.remoteassist.contracts.PocApiException
import com.zaltania.remoteassist.contracts.SignedChallengeDto
import com.zaltania.remoteassist.identity.DeviceKeyMaterialPolicy
import com.zaltania.remoteassist.identity.DeviceKeyProvider
import com.zaltania.remoteassist.identity.Pkcs10CsrBuilder
import com.zaltania.remoteassist.identity.SoftwareKeyProvider
import com.zaltania.remoteassist.inventory.HardwareInventoryProvider
import java.io.File
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EnrollmentServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Plays a server that decides: it answers each verified poll with [state] and a certificate for the CSR's key. */
    private class DecidingApi(
        private val state: DeviceStateDto,
        private val answeredRequestId: String? = null,
        private val poc: InMemoryPocEnrollmentApi = InMemoryPocEnrollmentApi(),
    ) : EnrollmentApi by poc {
        // Each instance has its own CA. Its chains are anchored only by that CA, whose PEM is also
        // what it returns as the broker CA.
        private val pki = TestPki()
        // Stays null until `createEnrollmentRequest` succeeds, so `getEnrollmentResult` needs a
        // request to have been created first.
        private var spki: ByteArray? = null

        // The request passes through the PoC API first, so its proof and CSR checks still apply,
        // and only an accepted request records the key.
        override suspend fun createEnrollmentRequest(request: EnrollmentRequestDto) =
            poc.createEnrollmentRequest(request).also { spki = Base64.getDecoder().decode(request.publicKey) }

        override suspend fun getEnrollmentResult(requestId: String, challenge: SignedChallengeDto): EnrollmentResultDto {
            // Forwarding the poll keeps the PoC server's challenge verification; its answer is
            // then discarded. `answeredRequestId`, when set, makes the result name a different
            // request.
            poc.getEnrollmentResult(requestId, challenge)
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
            return EnrollmentResultDto(
                answeredRequestId ?: requestId, state, "device-1", pki.chainFor(key), TestPki.pem(pki.ca), "refused",
            )
        }
    }

    /**
     * The cast fails the test if dispatch returns anything other than `Submitted`, for example
     * `AlreadyRunning`.
     */
    private fun submitted(container: AgentContainer) = runBlocking {
        container.enrollmentService.requestEnrollment(EnrollmentTrigger.UI) as EnrollmentDispatchResult.Submitted
    }

    private fun assigned(container: AgentContainer): String {
        submitted(container)
        // Read before polling, so the returned fingerprint is that of the key the approval is
        // bound to.
        val fingerprint = (container.runtime.state.value as AgentState.AwaitingApproval).keyFingerprint
        assertEquals(DeviceStateDto.ASSIGNED_OFFLINE, runBlocking { container.enrollmentService.pollCurrentEnrollment() }?.state)
        return fingerprint
    }

    @Test
    fun requestIsSubmittedPersistedAndPolledAgainstThePocServer() = runBlocking {
        val container = AgentContainer(app)
        val service = container.enrollmentService
        // With nothing submitted, polling returns null.
        assertNull(service.pollCurrentEnrollment())

        val submitted = submitted(container)
        val awaiting = container.runtime.state.value as AgentState.AwaitingApproval
        assertEquals(submitted.requestId, awaiting.requestId)
        assertEquals(PersistedEnrollment.Pending(submitted.requestId, 5), service.stateStore.load())
        // A second request while one is pending is not submitted again.
        assertEquals(EnrollmentDispatchResult.AlreadyRunning, service.requestEnrollment(EnrollmentTrigger.UI))
        assertEquals(DeviceStateDto.PENDING_APPROVAL, service.pollCurrentEnrollment()?.state)
        // A pending request yields neither an agent credential nor a TLS credential.
        assertNull(service.assignedAgentCredentialOrNull())
        assertNull(service.tlsCredentialOrNull())

        // A new container on the same app restores the pending record from the store and puts its
        // runtime into the same `AwaitingApproval`, identity included.
        val restarted = AgentContainer(app)
        assertEquals(service.stateStore.load(), restarted.enrollmentService.restorePersistedState())
        assertEquals(awaiting, restarted.runtime.state.value)
    }

    @Test
    fun approvalIsPersistedAndRestoredWithItsTransportCredential() = runBlocking {
        // The restart below uses the default API, so restoring an approval does not depend on the
        // deciding server.
        val fingerprint = assigned(AgentContainer(app, DecidingApi(DeviceStateDto.ASSIGNED_OFFLINE)))

        val restarted = AgentContainer(app)
        val service = restarted.enrollmentService
        assertTrue(service.restorePersistedState() is PersistedEnrollment.Assigned)
        assertEquals("device-1", (restarted.runtime.state.value as AgentState.AssignedOffline).deviceId)
        assertEquals("device-1", service.assignedAgentCredentialOrNull()?.deviceId)
        // The restored TLS credential is bound to the same key fingerprint seen while awaiting
        // approval.
        assertEquals(fingerprint, service.tlsCredentialOrNull()?.keyFingerprint)
    }

    @Test
    fun rejectedAndForeignResultsAreNotStored() = runBlocking {
        val rejected = AgentContainer(app, DecidingApi(DeviceStateDto.REJECTED))
        submitted(rejected)
        // A rejection is returned to the caller but clears the store, and the runtime shows the
        // server's message as an `Error`.
        assertEquals(DeviceStateDto.REJECTED, rejected.enrollmentService.pollCurrentEnrollment()?.state)
        assertNull(rejected.enrollmentService.stateStore.load())
        assertEquals("refused", (rejected.runtime.state.value as AgentState.Error).message)

        val foreign = AgentContainer(app, DecidingApi(DeviceStateDto.ASSIGNED_OFFLINE, answeredRequestId = "other"))
        submitted(foreign)
        // A result naming another request is dropped: the poll returns null, the runtime shows the
        // mismatch, and the pending record stays stored.
        assertNull(foreign.enrollmentService.pollCurrentEnrollment())
        assertEquals("Enrollment result requestId mismatch", (foreign.runtime.state.value as AgentState.Error).message)
        assertTrue(foreign.enrollmentService.stateStore.load() is PersistedEnrollment.Pending)
    }

    @Test
    fun revocationRotatesTheIdentityOnTheNextUserRequestOnly() = runBlocking {
        val container = AgentContainer(app, DecidingApi(DeviceStateDto.ASSIGNED_OFFLINE))
        val revoked = assigned(container)
        val service = container.enrollmentService

        // Invalidation moves the runtime to `Revoked`, marks a key rotation as pending, removes
        // the agent credential, and leaves nothing for a restart to restore.
        service.invalidateAssignedCredential("lost device")
        assertEquals("lost device", (container.runtime.state.value as AgentState.Revoked).message)
        assertTrue(service.hasPendingRevokedIdentityRotation())
        assertNull(service.assignedAgentCredentialOrNull())
        assertNull(AgentContainer(app).enrollmentService.restorePersistedState())

        // The next UI request submits with a new key, so the fingerprint differs and the rotation
        // mark is cleared.
        submitted(container)
        val rotated = container.runtime.state.value as AgentState.AwaitingApproval
        assertNotEquals(revoked, rotated.keyFingerprint)
        assertTrue(!service.hasPendingRevokedIdentityRotation())
    }

    @Test
    fun pocServerVerifiesProofsAndScopesItsChallenges() = runBlocking {
        // The server reads time through this lambda, so reassigning `now` moves its clock.
        var now = Instant.parse("2026-01-01T00:00:00Z")
        val api = InMemoryPocEnrollmentApi { now }
        val provider = SoftwareKeyProvider(File(app.filesDir, "poc.key"))
        val other = SoftwareKeyProvider(File(app.filesDir, "other.key"))
        // Both keys are created up front, so `identity()` and `sign` below have material to use.
        listOf(provider, other).forEach { it.selfTest(DeviceKeyMaterialPolicy.CREATE_IF_ABSENT) }

        // The request always publishes `provider`'s identity. `signer` and `csrKey` let one proof
        // at a time be made with the other key.
        suspend fun request(signer: DeviceKeyProvider = provider, csrKey: DeviceKeyProvider = provider): EnrollmentRequestDto {
            val identity = provider.identity()
            val challenge = api.createChallenge(ChallengeRequestDto(identity.fingerprint))
            return EnrollmentRequestDto(
                challengeId = challenge.challengeId,
                publicKey = Base64.getEncoder().encodeToString(identity.publicKeySpki),
                csr = Pkcs10CsrBuilder().buildPem(csrKey, "remoteassist-test"),
                signature = Base64.getEncoder().encodeToString(
                    signer.sign(ChallengeProof.payload(challenge.challengeId, challenge.nonce)),
                ),
                keyProvider = "SOFTWARE",
                keyFingerprint = identity.fingerprint,
                hardware = HardwareInventoryProvider().collect(),
                agentVersion = "test",
            )
        }

        val valid = request()
        val requestId = api.createEnrollmentRequest(valid).requestId
        // Resubmitting the same request is refused with `PocApiException`. A challenge signature
        // or a CSR from a key other than the published one is refused with
        // `IllegalArgumentException`.
        assertThrows(PocApiException::class.java) { runBlocking { api.createEnrollmentRequest(valid) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { api.createEnrollmentRequest(request(signer = other)) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { api.createEnrollmentRequest(request(csrKey = other)) } }

        val resultChallenge = api.createResultChallenge(requestId)
        val misused = valid.copy(challengeId = resultChallenge.challengeId)
        // A challenge issued for result polling is refused when used to enroll.
        assertThrows(PocApiException::class.java) { runBlocking { api.createEnrollmentRequest(misused) } }

        val secondId = api.createEnrollmentRequest(request()).requestId
        val scoped = api.createResultChallenge(secondId)
        val proof = ChallengeProof.payload(scoped.challengeId, scoped.nonce)
        val signed = SignedChallengeDto(scoped.challengeId, Base64.getEncoder().encodeToString(provider.sign(proof)))
        // A result challenge scoped to `secondId` is refused when polling `requestId`, even though
        // it is validly signed by the same key.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { api.getEnrollmentResult(requestId, signed) } }

        val late = request()
        now = now.plusSeconds(60)
        // A request built 60 s before submission is refused. A result challenge for an existing
        // request can still be created at that time.
        assertThrows(PocApiException::class.java) { runBlocking { api.createEnrollmentRequest(late) } }
        assertNotNull(api.createResultChallenge(secondId))
    }
}
