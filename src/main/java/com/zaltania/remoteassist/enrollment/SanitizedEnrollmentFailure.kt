package com.zaltania.remoteassist.enrollment

import com.zaltania.remoteassist.contracts.EnrollmentProtocolException
import com.zaltania.remoteassist.identity.DeviceKeyProviderException

/**
 * Key provider failures pass as they are, so callers can still tell identity errors apart; any
 * other failure becomes an EnrollmentProtocolException that names the stage and keeps the cause.
 */
internal fun Throwable.sanitizedEnrollmentFailure(stage: String): Throwable =
    this as? DeviceKeyProviderException ?: EnrollmentProtocolException("Enrollment $stage step failed", this)
