package com.zaltania.remoteassist.enrollment

/** A revoked identity that must be replaced before the next enrollment. */
data class RevokedIdentityRotationRequirement(
    val revokedFingerprint: String,
    val reason: String,
)
