package com.zaltania.remoteassist.contracts

/** Enrollment HTTP error response carrying the server's problem details. */
class EnrollmentHttpException(
    val httpStatus: Int,
    val problem: ProblemDto,
) : IllegalStateException("Enrollment HTTP $httpStatus: ${problem.code ?: problem.title}")
