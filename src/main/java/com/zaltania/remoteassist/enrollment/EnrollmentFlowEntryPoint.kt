package com.zaltania.remoteassist.enrollment

import android.content.Context
import com.zaltania.remoteassist.RemoteAssistApplication
import com.zaltania.remoteassist.agent.AgentState
import com.zaltania.remoteassist.agent.EnrollmentTrigger
import com.zaltania.remoteassist.remoteAssistApplication
import java.util.WeakHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs enrollment on the application's scope and then polls for the decision every
 * pollAfterSeconds while the runtime awaits approval; one poll loop per process at a time.
 */
object EnrollmentFlowEntryPoint {
    private val pollLoops = WeakHashMap<RemoteAssistApplication, Job>()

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

    private fun pollWhileAwaiting(app: RemoteAssistApplication) {
        synchronized(pollLoops) {
            if (pollLoops[app]?.isActive == true) return
            pollLoops[app] = app.applicationScope.launch {
                while (true) {
                    val awaiting = app.container.runtime.state.value as? AgentState.AwaitingApproval ?: break
                    delay(awaiting.pollAfterSeconds * 1_000L)
                    app.container.enrollmentService.pollCurrentEnrollment()
                }
            }
        }
    }
}
