package com.zaltania.remoteassist.contracts

/** Problem details of an enrollment error response; code may be absent. */
data class ProblemDto(
    val title: String,
    val code: String? = null,
)
