/*
 * Four outcomes of an enrollment request; only Submitted carries a request id and the poll delay.
 */
package com.zaltania.remoteassist.enrollment

/** What a call of EnrollmentService.requestEnrollment did. */
sealed interface EnrollmentDispatchResult {
    data object AlreadyRunning : EnrollmentDispatchResult
    data class ExplicitActionRequired(val message: String) : EnrollmentDispatchResult
    data class Submitted(val requestId: String, val pollAfterSeconds: Int) : EnrollmentDispatchResult
    data class Failed(val message: String) : EnrollmentDispatchResult
}
