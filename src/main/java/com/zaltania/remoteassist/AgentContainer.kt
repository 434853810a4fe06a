package com.zaltania.remoteassist

import android.content.Context
import com.zaltania.remoteassist.agent.AgentRuntime
import com.zaltania.remoteassist.contracts.AgentEndpoints
import com.zaltania.remoteassist.contracts.EnrollmentApi
import com.zaltania.remoteassist.contracts.InMemoryPocEnrollmentApi
import com.zaltania.remoteassist.enrollment.DurableRevokedIdentityRotation
import com.zaltania.remoteassist.enrollment.EnrollmentService
import com.zaltania.remoteassist.enrollment.EnrollmentStateStore
import com.zaltania.remoteassist.enrollment.RevokedIdentityRotationJournal
import com.zaltania.remoteassist.identity.DeviceKeyProviderSelector
import com.zaltania.remoteassist.identity.KeyProviderSelectionStore
import com.zaltania.remoteassist.identity.Pkcs10CsrBuilder
import com.zaltania.remoteassist.identity.SoftwareKeyProvider
import com.zaltania.remoteassist.inventory.HardwareInventoryProvider
import java.io.File

/**
 * Wires the agent's parts once per process; everything it persists lives under the app's files
 * directory. Enrollment talks to the in-memory PoC server.
 */
class AgentContainer(context: Context, api: EnrollmentApi = InMemoryPocEnrollmentApi()) {
    private val selectionStore = KeyProviderSelectionStore(File(context.filesDir, "device-key-selection.json"))
    private val softwareKeyFile = File(context.filesDir, "device-key-p256.key")
    private val enrollmentStateStore = EnrollmentStateStore(File(context.filesDir, "enrollment-state.json"))

    // A fresh key is made only while no enrollment is persisted; every kind is served by the
    // software provider, so an anchor of another kind fails in the selector.
    val runtime = AgentRuntime(
        DeviceKeyProviderSelector(
            store = selectionStore,
            freshProvisioningAllowed = { enrollmentStateStore.load() == null },
            providerFactory = { SoftwareKeyProvider(softwareKeyFile) },
        ),
    )

    val endpoints: AgentEndpoints = AgentEndpoints.PRODUCTION

    val enrollmentService = EnrollmentService(
        runtime = runtime,
        api = api,
        hardwareInventory = HardwareInventoryProvider(),
        csrBuilder = Pkcs10CsrBuilder(),
        stateStore = enrollmentStateStore,
        agentVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown",
        revokedIdentityRotation = DurableRevokedIdentityRotation(
            runtime = runtime,
            selectionStore = selectionStore,
            journal = RevokedIdentityRotationJournal(File(context.filesDir, "revoked-identity-rotation.json")),
            enrollmentStateStore = enrollmentStateStore,
            softwareKeyFile = softwareKeyFile,
        ),
    )
}
