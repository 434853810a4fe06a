package com.zaltania.remoteassist.enrollment

import android.content.Context
import com.zaltania.remoteassist.RemoteAssistApplication
import com.zaltania.remoteassist.agent.AgentState
import com.zaltania.remoteassist.agent.EnrollmentTrigger
import com.zaltania.remoteassist.remoteAssistApplication
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs enrollment on the application's scope and then polls for the decision every
 * pollAfterSeconds while the runtime awaits approval; one poll loop at a time.
 */
object EnrollmentFlowEntryPoint {
    private var pollLoop: Job? = null

    fun request(context: Context, trigger: EnrollmentTrigger) {
        val app = context.remoteAssistApplication()
        app.applicationScope.launch {
            app.container.enrollmentService.requestEnrollment(trigger)
            pollWhileAwaiting(app)
        }
    }

    /** Restores the persisted enrollment at process start and goes on polling a pending one. */
    fun resume(app: RemoteAssistApplication) {
        app.applicationScope.launch {
            app.container.enrollmentService.restorePersistedState()
            pollWhileAwaiting(app)
        }
    }

    @Synchronized
    private fun pollWhileAwaiting(app: RemoteAssistApplication) {
        if (pollLoop?.isActive == true) return
        pollLoop = app.applicationScope.launch {
            while (true) {
                val awaiting = app.container.runtime.state.value as? AgentState.AwaitingApproval ?: break
                delay(awaiting.pollAfterSeconds * 1_000L)
                app.container.enrollmentService.pollCurrentEnrollment()
            }
        }
    }
}
