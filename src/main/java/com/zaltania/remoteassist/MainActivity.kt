/*
 * Shows the agent's status screen and lets the user start enrollment. The activity collects the
 * runtime's state flow from the application container and keeps a short operation message of its
 * own, then passes both to AgentScreen. The enroll callback hands off to the enrollment entry
 * point and writes a message. The poll callback runs a coroutine that asks the enrollment service
 * and writes what it returns into that message. Helper functions turn each AgentState into a label
 * and optional key details, and the screen also prints the external intent contract and a text for
 * the build's run mode.
 */
package com.zaltania.remoteassist

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zaltania.remoteassist.agent.AgentBuildPolicy
import com.zaltania.remoteassist.agent.AgentRunMode
import com.zaltania.remoteassist.agent.AgentState
import com.zaltania.remoteassist.agent.EnrollmentTrigger
import com.zaltania.remoteassist.enrollment.EnrollmentFlowEntryPoint
import com.zaltania.remoteassist.identity.DeviceKeyProviderKind
import com.zaltania.remoteassist.ui.theme.RemoteassistTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            RemoteassistTheme {
                // remoteAssistApplication casts applicationContext, so the manifest must declare
                // RemoteAssistApplication; its onCreate assigns the container before any activity
                // is created.
                val app = remoteAssistApplication()
                // collectAsState recomposes the screen each time the runtime's state flow emits,
                // and the delegate always reads the latest value.
                val state by app.container.runtime.state.collectAsState()
                // The scope belongs to this composition, so a poll still running when the content
                // leaves composition is cancelled and never writes its message.
                val scope = rememberCoroutineScope()
                // Held only with remember, so the message is lost on recreation or a configuration
                // change and falls back to null, which is shown as an empty line.
                var operation by remember { mutableStateOf<String?>(null) }
                AgentScreen(
                    state = state,
                    operation = operation.orEmpty(),
                    endpoint = app.container.endpoints.controlWebSocketUrl,
                    onEnroll = {
                        EnrollmentFlowEntryPoint.request(this, EnrollmentTrigger.UI)
                        operation = "Enrollment iniciado; o serviço fará polling até a decisão."
                    },
                    onPoll = {
                        scope.launch {
                            // A null result means there is no pending enrollment to query;
                            // otherwise the server's state is shown as its string form.
                            val result = app.container.enrollmentService.pollCurrentEnrollment()
                            operation = if (result == null) {
                                "Não há enrollment pendente para consultar."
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

/**
 * Stateless: everything it shows comes in as parameters, which lets the preview drive it with a
 * fixed state and no-op callbacks.
 */
@Composable
private fun AgentScreen(
    state: AgentState,
    operation: String,
    endpoint: String,
    onEnroll: () -> Unit,
    onPoll: () -> Unit
) {
    // The Scaffold's insets are applied before the extra 24dp, so content stays clear of the
    // system bars under edge-to-edge.
    Scaffold(modifier = Modifier.fillMaxSize()) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("ZaltaNia Remote Assist", style = MaterialTheme.typography.headlineMedium)
            Text("PoC Android 11: identidade P-256, enrollment aprovado por humano e agente de saída.", style = MaterialTheme.typography.bodyMedium)
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stateLabel(state), style = MaterialTheme.typography.titleMedium)
                    // Prints a second line only for states that carry key details; for the others
                    // identityDetails returns null and nothing is added.
                    identityDetails(state)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Text(operation, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Disabled only during SubmittingEnrollment, so enrollment can be requested again from
            // any other state, including AwaitingApproval and Online.
            Button(
                onClick = onEnroll,
                modifier = Modifier.fillMaxWidth(),
                enabled = state !is AgentState.SubmittingEnrollment
            ) { Text("Solicitar enrollment") }
            Text(
                "Após a aprovação, o Agent permanece ativo, inicia no boot e reconecta automaticamente.",
                style = MaterialTheme.typography.bodySmall
            )
            // Shown only while awaiting approval, as a disabled button that still carries the
            // onPoll callback.
            if (state is AgentState.AwaitingApproval) {
                OutlinedButton(onClick = onPoll, modifier = Modifier.fillMaxWidth(), enabled = false) {
                    Text("Aguardando aprovação humana no Remote Assist")
                }
            }
            Spacer(Modifier.height(4.dp))
            Text("Contrato externo", style = MaterialTheme.typography.titleMedium)
            // Tells integrators which broadcast action and target package ask the agent to enroll.
            Text("Action: com.zaltania.assist.REQUEST_ENROLLMENT")
            Text("Player Android 11: use Intent(action).setPackage(\"com.zaltania.remoteassist\").")
            Text("Sem extras; o receiver apenas solicita enrollment e não pode aprovar.")
            Text("WSS mTLS: $endpoint", style = MaterialTheme.typography.bodySmall)
            // The when has no else branch, so adding a run mode forces a new message here.
            Text(
                when (AgentBuildPolicy.mode) {
                    AgentRunMode.ROOT_MANAGED -> "Modo ROOT_MANAGED: ADB, chave de sessão, firewall e cleanup são gerenciados pelo Agent."
                    AgentRunMode.PREEXISTING_ADBD -> "ADB TCP gerenciado no enrollment: o Agent ativa a porta 5555 via root, mantém o daemon ativo e restabelece seu estado após cada boot."
                    AgentRunMode.PRESENCE_ONLY -> "Modo PRESENCE_ONLY: enrollment e presença WSS ativos; sessões são bloqueadas."
                },
                color = MaterialTheme.colorScheme.secondary
            )
        }
    }
}

/**
 * Exhaustive over AgentState with no else; for example AwaitingApproval with request id
 * REQ-PREVIEW gives "Aguardando aprovação: REQ-PREVIEW".
 */
private fun stateLabel(state: AgentState): String = when (state) {
    AgentState.Stopped -> "Parado"
    AgentState.InitializingIdentity -> "Validando identidade criptográfica"
    is AgentState.ReadyForEnrollment -> "Identidade pronta; não cadastrado"
    is AgentState.SubmittingEnrollment -> "Enviando enrollment (${state.trigger})"
    is AgentState.AwaitingApproval -> "Aguardando aprovação: ${state.requestId}"
    is AgentState.AssignedOffline -> "Cadastrado e offline: ${state.deviceId}"
    is AgentState.Online -> "Online: ${state.deviceId}"
    is AgentState.InSession -> "Em sessão: ${state.sessionId}"
    is AgentState.Revoked -> "Credencial revogada: ${state.message}; solicite novo enrollment"
    is AgentState.IdentityError -> "Erro de identidade: ${state.message}"
    is AgentState.Error -> "Erro em ${state.stage}: ${state.message}"
}

/**
 * Joins the key provider's string form and the fingerprint with a middle dot; Stopped,
 * InitializingIdentity, IdentityError and Error fall to else and show no detail line.
 */
private fun identityDetails(state: AgentState): String? = when (state) {
    is AgentState.ReadyForEnrollment -> "${state.keyProvider} · ${state.keyFingerprint}"
    is AgentState.SubmittingEnrollment -> "${state.keyProvider} · ${state.keyFingerprint}"
    is AgentState.AwaitingApproval -> "${state.keyProvider} · ${state.keyFingerprint}"
    is AgentState.AssignedOffline -> "${state.keyProvider} · ${state.keyFingerprint}"
    is AgentState.Online -> "${state.keyProvider} · ${state.keyFingerprint}"
    is AgentState.InSession -> "${state.keyProvider} · ${state.keyFingerprint}"
    is AgentState.Revoked -> "${state.keyProvider} · ${state.keyFingerprint}"
    else -> null
}

/**
 * Uses AwaitingApproval so the preview also renders the disabled approval button; both callbacks
 * do nothing.
 */
@Preview(showBackground = true)
@Composable
private fun AgentScreenPreview() {
    RemoteassistTheme {
        AgentScreen(
            state = AgentState.AwaitingApproval(
                "REQ-PREVIEW", 5, DeviceKeyProviderKind.SOFTWARE, "pending-key"
            ),
            operation = "Aguardando enrollment.",
            endpoint = "wss://remote-assist.example/agent/ws",
            onEnroll = {},
            onPoll = {}
        )
    }
}
