/*
 * Enrollment outcome for one request; optional fields default to null or an empty chain.
 */
package com.zaltania.remoteassist.contracts

data class EnrollmentResultDto(
    val requestId: String,
    val state: DeviceStateDto,
    val deviceId: String? = null,
    val certificateChainPem: List<String> = emptyList(),
    val brokerCaPem: String? = null,
    val reason: String? = null,
)
