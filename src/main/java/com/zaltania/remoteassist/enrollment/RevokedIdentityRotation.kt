package com.zaltania.remoteassist.enrollment

import com.zaltania.remoteassist.agent.EnrollmentTrigger

/** Replaces a revoked device identity before it can be enrolled again. */
interface RevokedIdentityRotation {
    suspend fun isRequired(): Boolean
    suspend fun markRequired(reason: String)
    suspend fun prepareForEnrollment(trigger: EnrollmentTrigger): IdentityRotationPreparation
}

/** No rotation: nothing is ever required. */
object NoOpRevokedIdentityRotation : RevokedIdentityRotation {
    override suspend fun isRequired(): Boolean = false
    override suspend fun markRequired(reason: String) = Unit
    override suspend fun prepareForEnrollment(trigger: EnrollmentTrigger): IdentityRotationPreparation =
        IdentityRotationPreparation.NotRequired
}
