/*
 * Builds enrollment endpoint paths relative to the API base; two paths are fixed and two embed a
 * request id.
 */
package com.zaltania.remoteassist.contracts

object ApiRoutes {
    const val CREATE_ENROLLMENT_REQUEST = "/v1/enrollment/requests"
    const val CREATE_ENROLLMENT_CHALLENGE = "/v1/enrollment/challenges"

    /**
     * requestId is inserted as is, so "abc" gives /v1/enrollment/requests/abc/challenges with no
     * escaping.
     */
    fun createEnrollmentResultChallenge(requestId: String): String =
        "/v1/enrollment/requests/$requestId/challenges"

    fun enrollmentResult(requestId: String): String =
        "/v1/enrollment/requests/$requestId/result"
}
