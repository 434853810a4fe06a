package com.zaltania.remoteassist.enrollment

/**
 * Accepts at most one external enrollment request per fixed interval of elapsed realtime.
 */
object ExternalEnrollmentRateLimiter {
    private const val INTERVAL_MILLIS = 30_000L
    private var lastAcceptedAt: Long? = null

    @Synchronized
    fun tryAcquire(nowElapsedMillis: Long): Boolean {
        val last = lastAcceptedAt
        if (last != null && nowElapsedMillis - last < INTERVAL_MILLIS) return false
        lastAcceptedAt = nowElapsedMillis
        return true
    }
}
