/*
 * Saves and loads the single persisted enrollment as one JSON object, whose state field selects
 * Pending or Assigned. Every read, write and delete on this instance holds the same lock. Each
 * save rewrites the whole object, so saving Assigned drops the pending poll delay.
 */
package com.zaltania.remoteassist.enrollment

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the one persisted enrollment in a JSON file; each save replaces what was there.
 */
class EnrollmentStateStore(private val file: File) {
    private val lock = Any()

    fun load(): PersistedEnrollment? = synchronized(lock) {
        if (!file.exists()) return null
        val json = JSONObject(file.readText())
        // A state other than pending or assigned throws instead of returning null, so an
        // unreadable file is not taken for "no enrollment". Missing keys also throw from
        // JSONObject.
        when (val state = json.getString("state")) {
            PENDING -> PersistedEnrollment.Pending(json.getString("requestId"), json.getInt("pollAfterSeconds"))
            ASSIGNED -> {
                // The chain is stored as a JSON array of PEM strings and loads back in the same
                // order.
                val chain = json.getJSONArray("certificateChainPem")
                PersistedEnrollment.Assigned(
                    requestId = json.getString("requestId"),
                    deviceId = json.getString("deviceId"),
                    certificateChainPem = List(chain.length()) { chain.getString(it) },
                    brokerCaPem = json.getString("brokerCaPem"),
                )
            }
            else -> throw IllegalStateException("Unknown persisted enrollment state $state")
        }
    }

    fun savePending(pending: PersistedEnrollment.Pending) = write(
        JSONObject()
            .put("state", PENDING)
            .put("requestId", pending.requestId)
            .put("pollAfterSeconds", pending.pollAfterSeconds),
    )

    fun saveAssigned(assigned: PersistedEnrollment.Assigned) = write(
        JSONObject()
            .put("state", ASSIGNED)
            .put("requestId", assigned.requestId)
            .put("deviceId", assigned.deviceId)
            .put("certificateChainPem", JSONArray(assigned.certificateChainPem))
            .put("brokerCaPem", assigned.brokerCaPem),
    )

    /**
     * Deleting a file that is not there is not an error, and load then returns null.
     */
    fun clear() {
        synchronized(lock) { file.delete() }
    }

    /**
     * mkdirs creates the parent directory when it is missing, and the lock is the same one that
     * load takes.
     */
    private fun write(json: JSONObject) {
        synchronized(lock) {
            file.parentFile?.mkdirs()
            file.writeText(json.toString())
        }
    }

    /**
     * These strings are the tags written to disk; changing one makes existing files fail to load.
     */
    private companion object {
        const val PENDING = "pending"
        const val ASSIGNED = "assigned"
    }
}
