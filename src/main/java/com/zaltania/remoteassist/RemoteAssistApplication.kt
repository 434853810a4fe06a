/*
 * Builds the AgentContainer once when the process starts, then asks the enrollment entry point to
 * resume. It also holds a coroutine scope on the Default dispatcher that other code can use, and a
 * Context extension reaches this object from anywhere.
 */
package com.zaltania.remoteassist

import android.app.Application
import android.content.Context
import com.zaltania.remoteassist.enrollment.EnrollmentFlowEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class RemoteAssistApplication : Application() {
    lateinit var container: AgentContainer
        private set

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings.
     */
    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // Must come before resume; reading container before assignment throws.
        container = AgentContainer(this)
        EnrollmentFlowEntryPoint.resume(this)
    }

    override fun onTerminate() {
        applicationScope.cancel()
        super.onTerminate()
    }
}

fun Context.remoteAssistApplication(): RemoteAssistApplication {
    return applicationContext as RemoteAssistApplication
}
