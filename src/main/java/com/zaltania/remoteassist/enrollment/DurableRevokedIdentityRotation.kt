/*
 * Durably records that the device's current identity was revoked, and during enrollment replaces
 * it with a new software-backed identity. Every public method holds one mutex and runs store work
 * on Dispatchers.IO. markRequired writes the selected fingerprint to the journal. isRequired and
 * prepareForEnrollment read that entry, or create a one-time legacy entry. prepareForEnrollment
 * then clears enrollment state, has the runtime rotate while deleting the software key file,
 * checks the replacement, and only then clears the journal entry.
 */
package com.zaltania.remoteassist.enrollment

import com.zaltania.remoteassist.agent.AgentRuntime
import com.zaltania.remoteassist.agent.EnrollmentTrigger
import com.zaltania.remoteassist.identity.DeviceKeyProviderException
import com.zaltania.remoteassist.identity.DeviceKeyProviderKind
import com.zaltania.remoteassist.identity.KeyProviderSelectionStore
import com.zaltania.remoteassist.identity.PersistedDeviceIdentityException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class DurableRevokedIdentityRotation(
    private val runtime: AgentRuntime,
    private val selectionStore: KeyProviderSelectionStore,
    private val journal: RevokedIdentityRotationJournal,
    private val enrollmentStateStore: EnrollmentStateStore,
    private val softwareKeyFile: File,
    private val legacyRevocationCandidate: () -> Boolean = { false }
) : RevokedIdentityRotation {
    // Serializes checks, marks and rotations so they never interleave over the journal and the
    // selection store.
    private val mutex = Mutex()

    override suspend fun isRequired(): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) { loadOrMarkLegacyRequirement() != null }
    }

    // The journal entry must name the fingerprint being revoked, so this fails when no identity is
    // selected. A blank reason falls back to a default text.
    override suspend fun markRequired(reason: String) {
        mutex.withLock {
            val previous = withContext(Dispatchers.IO) { selectionStore.read() }
                ?: throw PersistedDeviceIdentityException(
                    "Assigned credential has no anchored device identity; explicit identity recovery is required"
                )
            withContext(Dispatchers.IO) {
                journal.markRequired(
                    RevokedIdentityRotationRequirement(
                        revokedFingerprint = previous.fingerprint,
                        reason = reason.ifBlank { "Device credential revoked" }
                    )
                )
            }
        }
    }

    override suspend fun prepareForEnrollment(
        trigger: EnrollmentTrigger
    ): IdentityRotationPreparation = mutex.withLock {
        val requirement = withContext(Dispatchers.IO) { loadOrMarkLegacyRequirement() }
            ?: return@withLock IdentityRotationPreparation.NotRequired
        // A RESUME trigger never rotates. The journal entry stays, so a later explicit enrollment
        // still performs the rotation.
        if (trigger == EnrollmentTrigger.RESUME) {
            return@withLock IdentityRotationPreparation.ExplicitActionRequired(
                "Credencial revogada; solicite enrollment novamente no dispositivo"
            )
        }
        // The journal is cleared only at the end, so any failure after this point leaves the
        // requirement in place and the next enrollment retries the rotation.
        withContext(Dispatchers.IO) { enrollmentStateStore.clear() }
        val replacement = runtime.rotateRevokedIdentity(requirement.revokedFingerprint) {
            // A missing key file is accepted. An existing file that cannot be deleted aborts the
            // rotation.
            if (softwareKeyFile.exists() && !softwareKeyFile.delete()) {
                throw DeviceKeyProviderException(
                    "Unable to remove revoked software identity material"
                )
            }
        }
        val next = withContext(Dispatchers.IO) { replacement.identity() }
        // A failed check throws IllegalStateException before the journal is cleared, so the
        // requirement survives.
        check(next.provider == DeviceKeyProviderKind.SOFTWARE) {
            "Revoked identity replacement is not SOFTWARE backed"
        }
        check(next.fingerprint != requirement.revokedFingerprint) {
            "Revoked identity fingerprint was reused"
        }
        withContext(Dispatchers.IO) { journal.clear(requirement.revokedFingerprint) }
        IdentityRotationPreparation.Rotated(next.fingerprint)
    }

    // Lê o requisito da journal; sem ele, registra uma vez a revogação legada da identidade selecionada.
    private fun loadOrMarkLegacyRequirement(): RevokedIdentityRotationRequirement? {
        journal.load()?.let { return it }
        // Returning null here, without recording anything, when there is no candidate or no
        // selection lets later calls try the legacy migration again.
        if (journal.legacyMigrationRecorded()) return null
        if (!legacyRevocationCandidate()) return null
        val selection = selectionStore.read() ?: return null
        val requirement = RevokedIdentityRotationRequirement(
            revokedFingerprint = selection.fingerprint,
            reason = "Legacy revoked credential requires explicit re-enrollment"
        )
        journal.markLegacyRequired(requirement)
        // Re-reads the journal so the caller gets the persisted entry rather than the in-memory
        // object.
        return journal.load()
            ?: throw PersistedDeviceIdentityException(
                "Legacy revoked identity rotation journal disappeared after commit"
            )
    }
}
