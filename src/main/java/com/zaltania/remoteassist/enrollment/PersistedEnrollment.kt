package com.zaltania.remoteassist.enrollment

/** The enrollment that survives restarts: a pending request or an assigned device. */
sealed interface PersistedEnrollment {
    val requestId: String

    data class Pending(
        override val requestId: String,
        val pollAfterSeconds: Int,
    ) : PersistedEnrollment

    data class Assigned(
        override val requestId: String,
        val deviceId: String,
        val certificateChainPem: List<String>,
        val brokerCaPem: String,
    ) : PersistedEnrollment
}
