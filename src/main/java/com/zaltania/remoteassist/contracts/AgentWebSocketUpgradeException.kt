/*
 * Error for a rejected control WebSocket upgrade that keeps the HTTP status code.
 */
package com.zaltania.remoteassist.contracts

class AgentWebSocketUpgradeException(
    val statusCode: Int,
    cause: Throwable,
) : IllegalStateException("Control WebSocket upgrade rejected with HTTP $statusCode", cause) {
    /**
     * True only for 401 or 403; any other status, such as 500, gives false.
     */
    val isCredentialRejection: Boolean
        get() = statusCode == 401 || statusCode == 403
}
