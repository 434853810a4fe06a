/*
 * Exercises `AgentRuntime`'s state machine and the mode policies. `startedRuntime` builds a
 * runtime over a software key in a temporary folder and starts it, yielding the
 * `ReadyForEnrollment` state whose key provider and fingerprint later states must carry. One test
 * checks how `fail` maps exceptions to states. Another drives a table of lifecycle events in order
 * and asserts the state after each one. The last checks build-mode parsing, start gating and the
 * recovery decisions as truth tables.
 */
package com.zaltania.remoteassist.agent

import com.zaltania.remoteassist.agent.AgentRecoveryPolicy.shouldRecoverOnDestroy
import com.zaltania.remoteassist.agent.AgentRecoveryPolicy.shouldRecoverOnStop
import com.zaltania.remoteassist.agent.AgentRunMode.PREEXISTING_ADBD
import com.zaltania.remoteassist.agent.AgentRunMode.PRESENCE_ONLY
import com.zaltania.remoteassist.agent.AgentRunMode.ROOT_MANAGED
import com.zaltania.remoteassist.identity.DeviceKeyProviderKind
import com.zaltania.remoteassist.identity.DeviceKeyProviderSelector
import com.zaltania.remoteassist.identity.KeyProviderSelectionStore
import com.zaltania.remoteassist.identity.PersistedDeviceIdentityException
import com.zaltania.remoteassist.identity.SoftwareKeyProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentStateTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The selection file and the key file both live in the fresh temporary root, so no identity is
     * persisted and `start` has to provision a new software key.
     */
    private fun startedRuntime(): Pair<AgentRuntime, AgentState.ReadyForEnrollment> {
        val dir = tmp.root
        val runtime = AgentRuntime(
            DeviceKeyProviderSelector(
                KeyProviderSelectionStore(File(dir, "sel.json")),
                providerFactory = { SoftwareKeyProvider(File(dir, "key")) },
            ),
        )
        assertEquals(AgentState.Stopped, runtime.state.value)
        // `start` is suspending, hence `runBlocking`. The cast on the next line fails the test if
        // start did not end in `ReadyForEnrollment`.
        assertTrue(runBlocking { runtime.start() }.isSuccess)
        return runtime to runtime.state.value as AgentState.ReadyForEnrollment
    }

    @Test
    fun startReadiesSoftwareIdentityAndFailuresBecomeErrorStates() {
        val (runtime, ready) = startedRuntime()
        assertEquals(DeviceKeyProviderKind.SOFTWARE, ready.keyProvider)
        // The fingerprint must be "sha256:" followed by 64 lowercase hex digits. The message
        // argument prints the actual value on failure.
        assertTrue(ready.keyFingerprint, ready.keyFingerprint.matches(Regex("^sha256:[0-9a-f]{64}$")))

        // A `PersistedDeviceIdentityException` becomes `IdentityError` with only its message,
        // dropping the stage and the flag. Any other exception becomes `Error` with stage, message
        // and flag kept.
        runtime.fail("x", PersistedDeviceIdentityException("m"), false)
        assertEquals(AgentState.IdentityError("m"), runtime.state.value)
        runtime.fail("stage", IllegalStateException("boom"), true)
        assertEquals(AgentState.Error("stage", "boom", true), runtime.state.value)
    }

    @Test
    fun identityIsCarriedThroughEnrollmentAndLifecycleUntilStop() {
        val (runtime, ready) = startedRuntime()
        val p = ready.keyProvider
        val f = ready.keyFingerprint
        // Each step relies on the state left by the step before it, so the order cannot change.
        // `p` and `f` from start must appear in every state up to `stop`, which clears them.
        listOf<Pair<() -> Unit, AgentState>>(
            { runtime.enrollmentStarted(EnrollmentTrigger.UI) } to
                AgentState.SubmittingEnrollment(EnrollmentTrigger.UI, p, f),
            { runtime.enrollmentPending("r1", 5) } to AgentState.AwaitingApproval("r1", 5, p, f),
            { runtime.enrollmentApproved("d1") } to AgentState.AssignedOffline("d1", p, f),
            { runtime.connected("d1") } to AgentState.Online("d1", p, f),
            { runtime.sessionStarted("d1", "s1") } to AgentState.InSession("d1", "s1", p, f),
            { runtime.sessionEnded("d1") } to AgentState.Online("d1", p, f),
            { runtime.disconnected("d1") } to AgentState.AssignedOffline("d1", p, f),
            { runtime.credentialRevoked("gone") } to AgentState.Revoked("gone", p, f),
            { runtime.stop() } to AgentState.Stopped,
            // without an identity to carry, the event is ignored
            { runtime.enrollmentPending("r2", 1) } to AgentState.Stopped,
        ).forEach { (step, expected) ->
            step()
            // Checked after every step, so a wrong intermediate state is caught even if a later
            // step happens to correct it.
            assertEquals(expected, runtime.state.value)
        }
    }

    @Test
    fun buildStartAndRecoveryPolicies() {
        // Resolution is case-sensitive: only the exact string "ROOT_MANAGED" selects root mode.
        // Lowercase, empty, null and unknown values all fall back to `PRESENCE_ONLY`.
        assertEquals(ROOT_MANAGED, AgentBuildModePolicy.resolve("ROOT_MANAGED"))
        listOf("root_managed", "", null, "X").forEach {
            assertEquals(PRESENCE_ONLY, AgentBuildModePolicy.resolve(it))
        }
        // The mode compiled into this test build is `PREEXISTING_ADBD`, not the fallback.
        assertEquals(PREEXISTING_ADBD, AgentBuildPolicy.mode)

        // `ROOT_MANAGED` may start whatever the flags say. `PREEXISTING_ADBD` starts only when
        // there is neither a managed recovery marker nor an active session.
        assertTrue(AgentModeStartPolicy.canStart(ROOT_MANAGED, hasManagedRecoveryMarker = true, hasActiveSession = true))
        assertFalse(AgentModeStartPolicy.canStart(PREEXISTING_ADBD, hasManagedRecoveryMarker = true, hasActiveSession = false))
        assertFalse(AgentModeStartPolicy.canStart(PREEXISTING_ADBD, hasManagedRecoveryMarker = false, hasActiveSession = true))
        assertTrue(AgentModeStartPolicy.canStart(PREEXISTING_ADBD, hasManagedRecoveryMarker = false, hasActiveSession = false))

        // A null mode never recovers, whatever the flags.
        assertFalse(shouldRecoverOnStop(null, true, true, true))
        assertFalse(shouldRecoverOnDestroy(null, true))
        // Each triple sets exactly one of the three flags. Any single true flag is enough for
        // `ROOT_MANAGED` to recover on stop, while all false is not.
        listOf(Triple(true, false, false), Triple(false, true, false), Triple(false, false, true)).forEach {
            assertTrue(it.toString(), shouldRecoverOnStop(ROOT_MANAGED, it.first, it.second, it.third))
        }
        assertFalse(shouldRecoverOnStop(ROOT_MANAGED, false, false, false))
        assertFalse(shouldRecoverOnStop(PREEXISTING_ADBD, true, true, true))
        // On destroy, only `ROOT_MANAGED` with the flag set recovers.
        assertTrue(shouldRecoverOnDestroy(ROOT_MANAGED, true))
        assertFalse(shouldRecoverOnDestroy(ROOT_MANAGED, false))
        assertFalse(shouldRecoverOnDestroy(PREEXISTING_ADBD, true))
    }
}
