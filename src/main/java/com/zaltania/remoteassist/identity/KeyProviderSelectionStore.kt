package com.zaltania.remoteassist.identity

import java.io.File
import org.json.JSONObject

/**
 * Persists the anchored device key selection (provider kind and fingerprint) in one file.
 */
class KeyProviderSelectionStore(private val file: File) {
    private val lock = Any()

    fun read(): DeviceKeyProviderSelection? = synchronized(lock) {
        if (!file.exists()) return null
        val json = JSONObject(file.readText())
        val kind = DeviceKeyProviderKind.fromPersistedId(json.getString("kind"))
            ?: throw PersistedDeviceIdentityException("Persisted device key provider is unknown")
        DeviceKeyProviderSelection(kind, json.getString("fingerprint"))
    }

    /** Stores the selection only when none is stored; returns the one stored after the call. */
    fun saveIfAbsent(selection: DeviceKeyProviderSelection): DeviceKeyProviderSelection = synchronized(lock) {
        read()?.let { return it }
        file.parentFile?.mkdirs()
        file.writeText(
            JSONObject()
                .put("kind", selection.kind.persistedId)
                .put("fingerprint", selection.fingerprint)
                .toString(),
        )
        selection
    }

    /** Clears the anchor only when it is the revoked fingerprint. */
    fun clearForRevokedRotation(expectedFingerprint: String) {
        synchronized(lock) {
            if (read()?.fingerprint == expectedFingerprint) file.delete()
        }
    }
}
