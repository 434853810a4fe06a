package com.zaltania.remoteassist.contracts

/**
 * The server's answer to an accepted enrollment request; pollAfterSeconds is the delay before the
 * result should be asked for.
 */
data class EnrollmentAcceptedDto(
    val requestId: String,
    val pollAfterSeconds: Int,
)
