package com.zaltania.remoteassist

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zaltania.remoteassist.agent.EnrollmentTrigger
import com.zaltania.remoteassist.enrollment.EnrollmentFlowEntryPoint
import com.zaltania.remoteassist.ui.theme.RemoteassistTheme
import kotlinx.coroutines.launch

/**
 * Hosts the agent screen: shows runtime state and lets the user start enrollment or poll its
 * current decision on the server.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            RemoteassistTheme {
                val app = remoteAssistApplication()
                // Recomposes whenever the runtime state flow emits, so the screen always shows the
                // latest agent state.
                val state by app.container.runtime.state.collectAsState()
                val scope = rememberCoroutineScope()
                // Last user-visible operation message; survives recomposition but not activity
                // recreation, and starts empty.
                var operation by remember { mutableStateOf<String?>(null) }
                AgentScreen(
                    state = state,
                    operation = operation,
                    controlWebSocketUrl = app.container.endpoints.controlWebSocketUrl,
                    onRequestEnroll = {
                        EnrollmentFlowEntryPoint.request(this, EnrollmentTrigger.UI)
                        operation = "Enrollment iniciado; o servi\u00e7o far\u00e1 polling at\u00e9 a decis\u00e3o."
                    },
                    onPollEnrollment = {
                        scope.launch {
                            // Runs on the composition scope, so the poll is cancelled if the
                            // screen leaves composition before it finishes.
                            val result = app.container.enrollmentService.pollCurrentEnrollment()
                            // A null result means no enrollment is pending, not a failure.
                            operation = if (result == null) {
                                "N\u00e3o h\u00e1 enrollment pendente para consultar."
                            } else {
                                "Estado do servidor PoC: ${result.state}"
                            }
                        }
                    },
                )
            }
        }
    }
}
