package com.zaltania.remoteassist.enrollment

/** What the revoked-identity check did before an enrollment. */
sealed interface IdentityRotationPreparation {
    data object NotRequired : IdentityRotationPreparation
    data class Rotated(val fingerprint: String) : IdentityRotationPreparation
    data class ExplicitActionRequired(val message: String) : IdentityRotationPreparation
}
