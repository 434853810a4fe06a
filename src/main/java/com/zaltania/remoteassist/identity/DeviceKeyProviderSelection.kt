/*
 * Pairs a backend kind with a fingerprint; construction throws IllegalArgumentException unless the
 * fingerprint is "sha256:" followed by 64 lowercase hex digits.
 */
package com.zaltania.remoteassist.identity

data class DeviceKeyProviderSelection(
    val kind: DeviceKeyProviderKind,
    val fingerprint: String,
) {
    init {
        require(FINGERPRINT_PATTERN.matches(fingerprint)) {
            "Invalid device key fingerprint"
        }
    }

    companion object {
        private val FINGERPRINT_PATTERN = Regex("^sha256:[0-9a-f]{64}$")
    }
}
