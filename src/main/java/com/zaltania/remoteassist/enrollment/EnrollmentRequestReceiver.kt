/*
 * Screens incoming broadcasts and forwards only bare enrollment requests within the rate limit to
 * EnrollmentFlowEntryPoint, tagged as an external-intent trigger.
 */
package com.zaltania.remoteassist.enrollment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.zaltania.remoteassist.agent.EnrollmentTrigger

class EnrollmentRequestReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val request = intent ?: return
        if (request.action != "com.zaltania.assist.REQUEST_ENROLLMENT") return
        // Only bare requests without any payload are accepted from outside.
        if (request.extras != null || request.data != null || request.clipData != null) {
            return
        }
        // Checked after the payload screen, so rejected requests never use up the limiter's
        // allowance; elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
        if (!ExternalEnrollmentRateLimiter.tryAcquire(SystemClock.elapsedRealtime())) {
            return
        }
        EnrollmentFlowEntryPoint.request(context, EnrollmentTrigger.EXTERNAL_INTENT)
    }
}
