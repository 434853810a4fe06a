package com.zaltania.remoteassist.enrollment

import com.zaltania.remoteassist.identity.TlsClientCredential

/** The transport credential of an assigned device. */
data class AssignedAgentCredential(
    val requestId: String,
    val deviceId: String,
    val credential: TlsClientCredential,
)
