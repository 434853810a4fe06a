package com.zaltania.remoteassist.agent

/**
 * What asked for an enrollment: the agent screen, the external broadcast, or a restore at start.
 */
enum class EnrollmentTrigger {
    UI,
    EXTERNAL_INTENT,
    RESUME,
}
