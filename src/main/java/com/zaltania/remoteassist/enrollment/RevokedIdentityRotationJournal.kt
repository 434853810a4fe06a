/*
 * Keeps one JSON object holding at most one revoked fingerprint with its reason, plus a
 * legacyMigrationRecorded flag that outlives the requirement. Each operation reads the whole file,
 * changes it and writes it back under one lock, so fields it does not touch are kept.
 */
package com.zaltania.remoteassist.enrollment

import java.io.File
import org.json.JSONObject

/**
 * Persists the pending revoked-identity rotation, and whether the legacy migration was recorded,
 * in one JSON file.
 */
class RevokedIdentityRotationJournal(private val file: File) {
    private val lock = Any()

    fun load(): RevokedIdentityRotationRequirement? = synchronized(lock) {
        val json = read()
        // No revokedFingerprint key means nothing is required, and a missing file reads the same
        // way.
        if (!json.has("revokedFingerprint")) return null
        RevokedIdentityRotationRequirement(json.getString("revokedFingerprint"), json.getString("reason"))
    }

    fun markRequired(requirement: RevokedIdentityRotationRequirement) {
        // Overwrites any earlier requirement, since only one is kept.
        synchronized(lock) { write(withRequirement(read(), requirement)) }
    }

    fun markLegacyRequired(requirement: RevokedIdentityRotationRequirement) {
        synchronized(lock) { write(withRequirement(read(), requirement).put("legacyMigrationRecorded", true)) }
    }

    /**
     * optBoolean gives false when the key or the file is missing.
     */
    fun legacyMigrationRecorded(): Boolean = synchronized(lock) { read().optBoolean("legacyMigrationRecorded") }

    /** Clears the requirement only when it names the given fingerprint. */
    fun clear(revokedFingerprint: String) {
        synchronized(lock) {
            val json = read()
            // A requirement for another fingerprint, recorded after the caller read its own, is
            // left in place.
            if (json.optString("revokedFingerprint") != revokedFingerprint) return
            json.remove("revokedFingerprint")
            json.remove("reason")
            write(json)
        }
    }

    private fun withRequirement(json: JSONObject, requirement: RevokedIdentityRotationRequirement) =
        json.put("revokedFingerprint", requirement.revokedFingerprint).put("reason", requirement.reason)

    /**
     * A missing file reads as an empty object. Callers take the lock before calling read and
     * write.
     */
    private fun read(): JSONObject = if (file.exists()) JSONObject(file.readText()) else JSONObject()

    private fun write(json: JSONObject) {
        file.parentFile?.mkdirs()
        file.writeText(json.toString())
    }
}
