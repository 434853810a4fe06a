/*
 * Pairs an action string with the EnrollmentTrigger behind it, as an immutable value.
 */
package com.zaltania.remoteassist.enrollment

import com.zaltania.remoteassist.agent.EnrollmentTrigger

data class EnrollmentLaunchCommand(
    val action: String,
    val trigger: EnrollmentTrigger,
)
