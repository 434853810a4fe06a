package com.zaltania.remoteassist.identity

/**
 * Outcome of a key provider self-test; a failed test carries no identity and a short error.
 */
data class DeviceKeySelfTest(
    val success: Boolean,
    val identity: DeviceKeyIdentity?,
    val error: String? = null,
)
