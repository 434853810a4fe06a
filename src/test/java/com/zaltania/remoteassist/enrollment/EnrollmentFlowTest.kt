/*
 * Checks the enrollment broadcast path end to end through the real application container.
 * `broadcast` sends an intent to the app's own package and drains the main looper so receivers
 * run. `awaitState` then polls the runtime state every 20 ms for up to 10 s, because the flow goes
 * on outside the test thread. The test covers which intents are ignored, rate limiting of a burst
 * on the shadow clock, and a later poll reporting a deleted key as `IdentityError`.
 */
package com.zaltania.remoteassist.enrollment

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.zaltania.remoteassist.RemoteAssistApplication
import com.zaltania.remoteassist.agent.AgentState
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class EnrollmentFlowTest {
    private val app = RuntimeEnvironment.getApplication() as RemoteAssistApplication
    private val runtime = app.container.runtime

    private fun broadcast(intent: Intent = Intent(ACTION)) {
        app.sendBroadcast(intent.setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reified so that `as? T` tests the actual state class. Returns the first matching state, or
     * fails with the last state seen after 10 s.
     */
    private inline fun <reified T : AgentState> awaitState(): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            (runtime.state.value as? T)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no ${T::class.simpleName}; state ${runtime.state.value}")
    }

    private fun awaitingRequestId() = awaitState<AgentState.AwaitingApproval>().requestId

    /**
     * A negative cannot be awaited, so the test waits a fixed 300 ms and then requires the runtime
     * still to be `Stopped`.
     */
    private fun assertNothingStarted() {
        Thread.sleep(300)
        assertEquals(AgentState.Stopped, runtime.state.value)
    }

    @Test
    fun bareExternalRequestStartsThePollingFlowAndBurstsAreLimited() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        // An extra, a data URI, or a different action each keep the flow from starting. Only the
        // bare `ACTION` intent is accepted.
        broadcast(Intent(ACTION).putExtra("approve", true))
        broadcast(Intent(ACTION, Uri.parse("remoteassist://approve")))
        broadcast(Intent("com.zaltania.assist.APPROVE"))
        assertNothingStarted()

        broadcast()
        val first = awaitingRequestId()
        // Forget the first request so that any accepted broadcast would submit a new one.
        app.container.enrollmentService.stateStore.clear()
        runtime.stop()
        // Clearing the store and stopping leave nothing to block a new submission, so a refusal
        // here comes from the broadcast arriving too soon after the first.
        broadcast()
        assertNothingStarted()

        // After one more shadow minute the same broadcast is accepted and submits a request with a
        // new id.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        broadcast()
        assertNotEquals(first, awaitingRequestId())

        // The flow goes on polling after pollAfterSeconds; that poll finds the device key gone.
        File(app.filesDir, "device-key-p256.key").delete()
        // The key is deleted only after `AwaitingApproval` was reached, so this error comes from
        // the poll and not from start.
        assertTrue(awaitState<AgentState.IdentityError>().message.contains("key material is missing"))
    }

    private companion object {
        const val ACTION = "com.zaltania.assist.REQUEST_ENROLLMENT"
    }
}
